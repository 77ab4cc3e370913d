package com.solberix.optimus.controllers.bluetooth;

public class LHx extends Lx {
    public LHx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
    }
}
