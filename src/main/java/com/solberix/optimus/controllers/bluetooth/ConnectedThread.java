package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to the decoder once the RFCOMM socket is connected: run() reads the socket and hands
 * each chunk to BtDriver.dataReceived, write() sends a frame. When the link drops (read fails or
 * the stream ends) it tells the driver through deviceDisconnected and ends; after cancel() it ends
 * without telling.
 */
public class ConnectedThread extends Thread {

    private static final String TAG = "ConnectedThread";

    private final BluetoothSocket socket;
    private final BtDriver driver;
    private final InputStream entrada;
    private final OutputStream salida;
    private volatile boolean cancelado = false;

    public ConnectedThread(BluetoothSocket socket, BtDriver driver) {
        super("Bluetooth_Connected");
        this.socket = socket;
        this.driver = driver;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            Logg.error("Sin streams del socket: " + e.getMessage(), "ConnectedThread");
            Log.d(TAG, "Sin streams del socket", e);
        }
        entrada = in;
        salida = out;
        // The reader must never keep the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            // dataReceived copies the bytes before returning, so the buffer is reused.
            int leidos;
            while (!cancelado && entrada != null && (leidos = entrada.read(buffer)) != -1) {
                if (leidos > 0) {
                    driver.dataReceived(buffer, leidos);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Lectura terminada: " + e.getMessage());
        } catch (RuntimeException e) {
            // dataReceived after BtDriver.close (its buffer is gone) ends the link too.
            Logg.error("Error recibiendo: " + e.getMessage(), "ConnectedThread.run");
        }
        if (!cancelado) {
            Logg.warn("Se perdio la conexion con el deco", "ConnectedThread.run");
            driver.deviceDisconnected();
        }
    }

    /**
     * Sends the frame and flushes it. A failure is logged; the caller then sees no reply.
     */
    public void write(byte[] bytes) {
        try {
            salida.write(bytes);
            salida.flush();
        } catch (IOException | RuntimeException e) {
            Logg.error("Error enviando: " + e.getMessage(), "ConnectedThread.write");
            Log.d(TAG, "Error enviando", e);
        }
    }

    /**
     * Closes the socket, which ends a blocked read. The interrupt also wakes a read on a stream
     * that closing the socket does not end.
     */
    public void cancel() {
        cancelado = true;
        try {
            socket.close();
        } catch (IOException e) {
            Logg.error("Error cerrando el socket: " + e.getMessage(), "ConnectedThread.cancel");
        }
        interrupt();
    }
}
