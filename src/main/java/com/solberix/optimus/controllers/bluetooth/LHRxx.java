package com.solberix.optimus.controllers.bluetooth;

/**
 * Spoken to as an LRxx (two tuners, same frames and offsets).
 */
public class LHRxx extends LRxx {
    public LHRxx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
    }
}
