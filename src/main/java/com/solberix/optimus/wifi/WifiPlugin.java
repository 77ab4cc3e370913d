package com.solberix.optimus.wifi;

import android.content.Context;

public class WifiPlugin {
    public WifiPlugin(Context context) {}
    public boolean isConnected(Context context) { return false; }
    public boolean initScanWifi(Context context) { return false; }
    public boolean connectModem(Context context, String ssid, String passphrase, int maxAttempt) { return false; }
}
