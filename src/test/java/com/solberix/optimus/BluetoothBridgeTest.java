/*
 * Drives the page's Bluetooth bridge end to end under Robolectric: setUp pairs one device and
 * takes the "Android" JavaScript interface, start sends a measurement job, and await polls
 * getBluetoothInfo, collecting the terminal buffer until the status leaves 3. Deco, registered as
 * a shadow, answers the frames on the socket and records each command code, so the tests check
 * both the lines shown and the frames sent.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.webkit.WebView;
import com.solberix.optimus.controllers.bluetooth.BtPlug;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth jobs driven through the page's bridge, with Deco on the other end of the link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Deco.Device.class)
public class BluetoothBridgeTest {
    static final String MAC = "00:11:22:33:44:55";
    Optimus a;
    JSInterface js;

    @Before
    public void setUp() {
        // The activity is set up before the grants, so its start-up permission request is the one
        // asksAtStartThenListsPairedDevices inspects.
        a = Robolectric.buildActivity(Optimus.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(d).setName("Firefly LR");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The bonded device's MAC is the one start puts in the job, and Deco.Device hands the
        // socket opened to it to the Deco the test built last.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
        js = (JSInterface) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    void start(int protocol) {
        // Job array: protocol, MAC, three zeros, then two transponders, nTxp 1 in region 1 and
        // nTxp 3 in region 2; startBluetooth must answer "9".
        assertEquals("9", js.startBluetooth("[" + protocol + ",\"" + MAC
                + "\",0,0,0,[{\"nTxp\":1,\"region\":1},{\"nTxp\":3,\"region\":2}]]"));
    }

    /** startBluetooth, then getBluetoothInfo until the status leaves 3: the lines shown, then "status N". */
    String measure(int protocol) throws Exception {
        start(protocol);
        return await();
    }

    String await() throws Exception {
        String lines = "";
        // Polls at most 600 times 100 ms apart, about 60 s; the sleep sits in the update clause,
        // so it runs after each read. A missing status counts as 3, still running.
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            JSONObject info = new JSONObject(js.getBluetoothInfo());
            lines += info.getString("buffer");
            if (info.optInt("status", 3) != 3) return lines + "status " + info.getInt("status");
        }
        return lines + "no end";
    }

    @Test
    public void asksAtStartThenListsPairedDevices() {
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // Built after the grants in setUp, a second activity asks for nothing.
        assertNull(shadowOf(Robolectric.buildActivity(Optimus.class).setup().get()).getLastRequestedPermission());
        assertEquals("[{\"deviceName\":\"Firefly LR\",\"deviceAddress\":\"" + MAC + "\"}]", js.getPairedDevices());
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Without BLUETOOTH_CONNECT the list comes back as the string "null".
        assertEquals("null", js.getPairedDevices());
    }

    @Test
    public void noTerminalLineIsLostBetweenReads() throws Exception {
        assertEquals("0", js.startBluetooth("[]"));
        Thread job = new Thread(() -> { for (int i = 0; i < 20000; i++) BtPlug.addLineToTerminal("x"); });
        job.start();
        StringBuilder shown = new StringBuilder();
        // Reads race with the writer thread; one more read after it ends catches lines added after
        // the loop's last read. The 20000 "x\n" lines split into exactly 20000 parts only if none
        // is lost or doubled.
        do shown.append(new JSONObject(js.getBluetoothInfo()).getString("buffer")); while (job.isAlive());
        shown.append(new JSONObject(js.getBluetoothInfo()).getString("buffer"));
        assertEquals(20000, shown.toString().split("\n").length);
    }

    @Test
    public void measuresLx() throws Exception {
        Deco deco = new Deco(Deco.LX);
        String info = measure(BtPlug.Lx);
        // Deco sends SQF 10 * (transponder byte + 1), so 10 and 30 show that the frames carried 0
        // and 2 for nTxp 1 and 3.
        assertTrue(info, info.endsWith("Conectando...\nBAJADA: 1\nConectando TXP 1...\nTXP: 1  SQF: 10\n"
                + "Conectando TXP 3...\nTXP: 3  SQF: 30\nstatus 1"));
        // The id bytes Deco writes, 1,2 and 1,3, read as CAM id 258 and RX id 259.
        assertEquals("{\"bajada0\":{\"listaSqf\":[{\"nTxp\":1,\"value\":\"10\"},{\"nTxp\":3,\"value\":\"30\"}],"
                + "\"camId\":\"258\",\"rxId\":\"259\"}}", js.getTransponders());
        // 0x91 goes first, then 0xa7, 0x83 and 0xaa for each transponder, and finally 0xaa and
        // 0xa6.
        assertEquals(List.of(0x91, 0xa7, 0x83, 0xaa, 0xa7, 0x83, 0xaa, 0xaa, 0xa6), deco.codes);
    }

    @Test
    public void measuresBothTunersOfLRxx() throws Exception {
        Deco deco = new Deco(Deco.LRXX);
        String info = measure(BtPlug.LRxx);
        // On the second tuner Deco adds the frame's tuner byte (1) to the SQF, so 11 follows
        // "BAJADA: 2"; the first tuner gives 10 and 30.
        assertTrue(info, info.contains("BAJADA: 2\nConectando TXP 1...\nTXP: 1  SQF: 11\n"));
        assertTrue(info, info.endsWith("TXP: 3  SQF: 31\nstatus 1"));
        JSONObject r = new JSONObject(js.getTransponders());
        for (int t = 0; t < 2; t++) {
            assertEquals("{\"listaSqf\":[{\"nTxp\":1,\"value\":\"1" + t + "\"},{\"nTxp\":3,\"value\":\"3" + t
                    + "\"}],\"camId\":\"258\",\"rxId\":\"259\"}", r.getJSONObject("bajada" + t).toString());
        }
        // For LRxx the last frame is 0x9f, which carries five bytes.
        assertEquals(0x9f, (int) deco.codes.get(deco.codes.size() - 1));
    }

    @Test
    public void silentDecoderEndsWithStatus7() throws Exception {
        Deco deco = new Deco(Deco.SILENT);
        // Deco reads but never answers, so the model check times out: status 7, no results, and no
        // frame after 0x91.
        assertTrue(measure(BtPlug.Lx).endsWith("Conectando...\nstatus 7"));
        assertEquals("null", js.getTransponders());
        assertEquals(List.of(0x91), deco.codes);
    }

    @Test
    public void stopBluetoothClosesTheLinkBeingOpened() throws Exception {
        Deco deco = new Deco(Deco.CONNECTING);
        start(BtPlug.Lx);
        // Waits up to 5 s for the job thread to block in the shadow's connect, so stopBluetooth
        // lands while the link is still being opened.
        for (int i = 0; i < 500 && (deco.job == null || deco.job.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(10); // until the job waits in connect()
        }
        assertEquals("Ok", js.stopBluetooth());
        String info = await();
        // The job ends with status 6, without writing "Conectando", with the socket closed and no
        // frame sent.
        assertTrue(info, info.endsWith("status 6"));
        assertFalse(info.contains("Conectando"));
        assertTrue(BtPlug.isCancelled());
        assertFalse(deco.socket.isConnected());
        assertTrue(deco.codes.isEmpty());
    }
}
