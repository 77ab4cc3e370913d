package com.solberix.optimus.controllers.bluetooth;

/**
 * Spoken to as an Lx (one tuner, same frames and offsets).
 */
public class LHx extends Lx {
    public LHx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
    }
}
