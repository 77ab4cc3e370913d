package com.solberix.optimus.net;

import android.content.Context;

public class SignalController {
    public static int signal;
    public SignalController(Context context) {}
    public void startObtaining() {}
}
