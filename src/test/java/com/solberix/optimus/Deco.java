package com.solberix.optimus;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Decoder stand-in on the far end of the RFCOMM socket BtDriver opens: reads the command frames
 * from the socket's output sink and answers them into its input feeder with the ACK bytes of
 * BtDriver.dataReceived and the status offsets of Lx (LRxx: one byte later). Status replies carry
 * the transponder last opened, SQF 10 * nTxp + tuner, CAM id 258 and RX id 259.
 */
class Deco extends Thread {
    static final int LX = 0, LRXX = 1, SILENT = 2, CONNECTING = 3;
    static Deco next;
    final int kind;
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    volatile BluetoothSocket socket;
    volatile Thread job;

    Deco(int kind) {
        this.kind = kind;
        next = this;
        setDaemon(true);
    }

    /**
     * Robolectric shadows no createInsecureRfcommSocket(int); the framework's own (hidden) one runs
     * and builds a socket with a ShadowBluetoothSocket. This hands that socket to Deco.next.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
            BluetoothSocket s = reflector(Real.class, real).createInsecureRfcommSocket(channel);
            next.socket = s;
            next.job = Thread.currentThread();
            if (next.kind == CONNECTING) {
                ((ShadowBluetoothSocket) Shadow.extract(s)).blockConnect();
            } else {
                next.start();
            }
            return s;
        }
    }

    @ForType(BluetoothDevice.class)
    interface Real {
        @Direct
        BluetoothSocket createInsecureRfcommSocket(int channel);
    }

    @Override
    public void run() {
        ShadowBluetoothSocket s = Shadow.extract(socket);
        int txp = 0, o = kind == LRXX ? 1 : 0;
        try (OutputStream out = s.getInputStreamFeeder();
                DataInputStream in = new DataInputStream(s.getOutputStreamSink())) {
            while (true) { // ends when the measuring thread is gone ("Write end dead")
                if (in.readUnsignedByte() != 0xFA) continue;
                int code = in.readUnsignedByte();
                byte[] a = new byte[switch (code) {
                    case 0xaa -> in.readUnsignedByte();
                    case 0x8a -> 1;
                    case 0xa7 -> 3;
                    case 0xa0, 0xa6 -> 4;
                    case 0x9f -> 5;
                    default -> 0;
                }];
                in.readFully(a);
                codes.add(code);
                if (kind == SILENT) continue;
                if (code == 0xa7 || code == 0xa0) txp = a[2];
                byte[] r = new byte[code == 0x91 ? 9 : code == 0x83 || code == 0x8a ? 47 + o : 3];
                if (r.length > 9) {
                    r[16 + o] = (byte) txp;
                    r[37 + o] = 1;
                    r[38 + o] = 2;
                    r[39 + o] = (byte) (10 * (txp + 1) + (o == 1 ? a[0] : 0));
                    r[44 + o] = 1;
                    r[45 + o] = 3;
                }
                r[0] = (byte) 0xF0;
                if (code != 0x91 && code != 0x83) r[1] = (byte) 0xF2;
                r[r.length - 1] = (byte) 0xF4;
                out.write(r);
                out.flush();
            }
        } catch (IOException e) {
            // closing the feeder ends the driver's reader too
        }
    }
}
