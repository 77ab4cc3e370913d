package com.solberix.optimus.controllers.bluetooth;

public class LRx extends LRxx {
    public LRx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
    }
}
