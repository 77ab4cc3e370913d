package com.solberix.optimus.controllers.bluetooth;

public class LHRxx extends LRxx {
    public LHRxx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
    }
}
