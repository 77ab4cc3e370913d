package com.solberix.optimus.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operaciones de Wi-Fi que pide la página: estado de la conexión, escaneo de redes y conexión al
 * modem.
 */
public class WifiPlugin {

    // Pausa entre cada revisión del SSID conectado en connectModem
    private static final long PAUSA_INTENTO = 500;

    private Optimus activity;
    // Solicitud de red en curso; al liberarla el sistema se desconecta de esa red. Como el enlace
    // del proceso a la red, es una sola para toda la app.
    private static ConnectivityManager.NetworkCallback networkCallback;

    public WifiPlugin(Optimus activity) {
        this.activity = activity;
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * @return true si hay una red Wi-Fi conectada
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Inicia un escaneo de redes. Cuando llegan los resultados se envían a la página con
     * action "WiFi", secondAction "0" y la lista "networks" (SSID y level de cada red).
     * @return true si el escaneo se inició
     */
    public boolean initScanWifi(Context context) {
        final Context appContext = context.getApplicationContext();
        final WifiManager wifiManager = wifiManager(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                appContext.unregisterReceiver(this);
                JSONObject json = new JSONObject();
                try {
                    JSONArray networks = new JSONArray();
                    for (ScanResult result : wifiManager.getScanResults()) {
                        JSONObject network = new JSONObject();
                        network.put("SSID", result.SSID);
                        network.put("level", result.level);
                        networks.put(network);
                    }
                    json.put("action", "WiFi");
                    json.put("secondAction", "0");
                    json.put("networks", networks);
                } catch (JSONException e) {
                    Logg.error("Error armando Json", "WifiPlugin.initScanWifi");
                }
                activity.doCallback(json);
            }
        };
        appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        boolean started = wifiManager.startScan();
        if (!started) {
            // Sin escaneo no llegan resultados: se quita el receiver
            appContext.unregisterReceiver(receiver);
        }
        return started;
    }

    /**
     * Pide al sistema la red WPA ssid (WifiNetworkSpecifier: addNetwork/enableNetwork ya no sirven
     * desde Android 10) y revisa hasta maxAttempt veces si el SSID conectado es ssid.
     * @return true si quedó conectado a ssid
     */
    public boolean connectModem(Context context, String ssid, String passphrase, int maxAttempt) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        release(cm);
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(passphrase)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // La red del modem no lleva el tráfico de la app hasta que el proceso se enlaza a ella
                cm.bindProcessToNetwork(network);
            }
        };
        cm.requestNetwork(request, networkCallback);

        WifiManager wifiManager = wifiManager(context);
        for (int intento = 1; intento <= maxAttempt; intento++) {
            // getSSID entrega el nombre entre comillas
            String conectado = wifiManager.getConnectionInfo().getSSID();
            Logg.info("Intento " + intento + ": conectado a " + conectado, "WifiPlugin.connectModem");
            if (("\"" + ssid + "\"").equals(conectado)) {
                return true;
            }
            if (intento < maxAttempt) {
                try {
                    Thread.sleep(PAUSA_INTENTO);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // No se conectó: se libera la solicitud
        release(cm);
        return false;
    }

    /**
     * Libera la red que pidió connectModem y el enlace del proceso a ella; sin solicitud no hace nada.
     */
    public static void disconnect(Context context) {
        release((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static void release(ConnectivityManager cm) {
        if (networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
            cm.bindProcessToNetwork(null);
            networkCallback = null;
        }
    }
}
