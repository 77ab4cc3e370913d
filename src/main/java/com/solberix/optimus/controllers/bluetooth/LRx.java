package com.solberix.optimus.controllers.bluetooth;

/**
 * An LRxx with one tuner: same frames and status offsets. BtDriver still selects its tuner and
 * opens user channel 100 before each transponder, as for LRxx.
 */
public class LRx extends LRxx {
    public LRx(BtDriver bt, Thread hilo) {
        super(bt, hilo);
        this.tunnerCount = 1;
    }
}
