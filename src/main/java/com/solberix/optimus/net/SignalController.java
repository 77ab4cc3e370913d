package com.solberix.optimus.net;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.solberix.optimus.controllers.log.Logg;

/**
 * Escucha la intensidad de la señal móvil y guarda su nivel (0 a 4) en signal.
 */
public class SignalController {

    // Último nivel recibido; lo lee JSInterface.getSignalLevel
    public static int signal;

    private Context context;

    public SignalController(Context context) {
        this.context = context;
    }

    public void startObtaining() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                signal = signalStrength.getLevel();
                Logg.debug("Nivel de señal: " + signal, "SignalController");
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
}
