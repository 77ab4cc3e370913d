package com.solberix.optimus.controllers.bluetooth;

public final class Globales {

    /** How long a model waits for a decoder reply, in ms. */
    public static final long TIMEOUT_BLUETOOTH = 3000L;

    /** User channel opened when a measurement ends, leaving the decoder on a viewing channel. */
    public static final int CANAL_FINAL = 1;

    private Globales() {
    }
}
