package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothSocket;

public class ConnectedThread extends Thread {
    public ConnectedThread(BluetoothSocket socket, BtDriver driver) {}
    public void write(byte[] bytes) {}
    public void cancel() {}
}
