/*
 * Builds an LTE SignalStrength with a chosen RSRP, pushes it through the shadow TelephonyManager
 * and reads the level the bridge reports as a string. sSignalObtaining is called before any
 * strength is pushed, and an RSRP of -80 reads as "4" while -110 reads as "1".
 */
package com.solberix.optimus.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.solberix.optimus.*;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SignalControllerTest {
    static SignalStrength lte(int rsrp) {
        // The SignalStrength carries a single cell entry, an LTE one with only its RSRP set.
        CellSignalStrength cell = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build();
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cell)).build();
    }

    @Test
    public void signalLevel() {
        Optimus a = Robolectric.buildActivity(Optimus.class).setup().get();
        JSInterface js = (JSInterface) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface(Optimus.JS_BRIDGE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
        js.sSignalObtaining();
        tm.setSignalStrength(lte(-80));
        assertEquals("4", js.getSignalLevel());
        tm.setSignalStrength(lte(-110));
        assertEquals("1", js.getSignalLevel());
    }
}
