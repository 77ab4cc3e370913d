package com.solberix.optimus.mock.server;

import android.content.Context;

public class AndroidWebServer {
    public static void startMocks(Context context) {}
}
