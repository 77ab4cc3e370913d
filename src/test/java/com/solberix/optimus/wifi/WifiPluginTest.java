/*
 * Drives the WiFi calls that the activity's WebView bridge exposes, with Robolectric shadows
 * standing in for the WiFi and connectivity services. Each check reads the JavaScript the bridge
 * last evaluated in the WebView. The fields build a fresh activity and its shadows for each test.
 */
package com.solberix.optimus.wifi;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import com.solberix.optimus.*;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    Optimus a = Robolectric.buildActivity(Optimus.class).setup().get();
    WebView w = a.findViewById(R.id.webView);
    JSInterface js = (JSInterface) shadowOf(w).getJavascriptInterface(Optimus.JS_BRIDGE);
    ShadowWifiManager wifi = shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager cm = shadowOf(manager);

    /**
     * Compares the whole callback string exactly, so field order and quoting must match, and only
     * the most recent evaluation is checked.
     */
    void page(String json) {
        assertEquals("nativeCallback({\"action\":\"WiFi\"," + json + "});", shadowOf(w).getLastEvaluatedJavascript());
    }

    /**
     * Sets which SSID the shadow WiFi manager reports as the current connection.
     */
    void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi.setConnectionInfo(info);
    }

    @Test
    public void isConnected() {
        js.isConnected();
        page("\"result\":false,\"secondAction\":\"1\"");
        // Registers a connected WiFi network, which should turn the earlier false result into
        // true.
        cm.setNetworkInfo(TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, true));
        js.isConnected();
        page("\"result\":true,\"secondAction\":\"1\"");
    }

    @Test
    public void scanWiFi() {
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("Casa", "a", "", -40, 2412),
                ShadowScanResult.newInstance("Modem", "b", "", -70, 2437)));
        js.scanWiFi();
        // Runs work queued on the main looper, so anything the scan posted there finishes before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        page("\"secondAction\":\"0\",\"networks\":[{\"SSID\":\"Casa\",\"level\":-40},{\"SSID\":\"Modem\",\"level\":-70}]");
    }

    @Test
    public void connectToModem() {
        connectedTo("Modem");
        js.connectToModem("Modem", "clave123", 3);
        page("\"result\":true,\"secondAction\":\"2\"");
        Network modem = ShadowNetwork.newInstance(7);
        // Fires the one registered network callback; the bridge should bind the process to that
        // network until disconnectWifi unregisters it and clears the binding.
        cm.getNetworkCallbacks().iterator().next().onAvailable(modem);
        assertEquals(modem, manager.getBoundNetworkForProcess());
        js.disconnectWifi();
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        assertNull(manager.getBoundNetworkForProcess());
    }

    @Test
    public void connectAndReturnWrongSsid() {
        connectedTo("Casa");
        long t = System.nanoTime();
        js.connectAndReturn("Modem", "clave123", 3);
        // 3 revisiones con 2 pausas de 500 ms
        assertTrue(System.nanoTime() - t >= 1_000_000_000L);
        page("\"result\":false,\"secondAction\":\"3\"");
        // A failed attempt must leave no network callback registered.
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }
}
