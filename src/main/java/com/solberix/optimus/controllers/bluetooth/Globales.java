package com.solberix.optimus.controllers.bluetooth;

public final class Globales {
    public static final long TIMEOUT_BLUETOOTH = 3000L;
    public static final int CANAL_FINAL = 1;
}
