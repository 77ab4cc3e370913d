/*
 * Opens the QR scanner the way the page does, through startQR on the bridge with camera permission
 * granted. It then feeds ShadowCamera preview frames and checks that decoded text reaches the
 * page. openScanner keeps the main activity and the intent it started, which qrTextReachesPage
 * needs to hand the scanner's result back.
 */
package com.solberix.optimus.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solberix.optimus.JSInterface;
import com.solberix.optimus.Optimus;
import com.solberix.optimus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {
    private Optimus main;
    private Intent intent;

    // Abre el lector como la página: startQR() por el puente, con permiso de cámara.
    private ActivityController<QRActivity> openScanner() {
        main = Robolectric.buildActivity(Optimus.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge().startQR();
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The bridge starts QRActivity for a result, and the scanner is then built from that same
        // intent.
        assertEquals(QRActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRActivity.class, intent).setup();
    }

    private WebView web() {
        return main.findViewById(R.id.webView);
    }

    private JSInterface bridge() {
        return (JSInterface) shadowOf(web()).getJavascriptInterface(Optimus.JS_BRIDGE);
    }

    @Test
    public void qrTextReachesPage() throws Exception {
        ActivityController<QRActivity> c = openScanner();
        QRActivity qr = c.get();
        // Cuadro NV21 de 640x480 (tamaño de vista previa de ShadowCamera) con el QR como luminancia.
        BitMatrix m = new QRCodeWriter().encode("hola QR 42", BarcodeFormat.QR_CODE, 640, 480);
        // NV21 holds 640*480 luminance bytes followed by half as many chroma bytes, 460800 bytes
        // in all. Only the luminance plane is filled.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            // Byte i is pixel x = i % 640, y = i / 640; dark QR modules become 0 and light ones
            // 255.
            frame[i] = (byte) (m.get(i % 640, i / 640) ? 0 : 255);
        }
        ShadowCamera cam = shadowOf(qr.camera);
        cam.invokePreviewCallback(frame);
        assertTrue(qr.isFinishing());
        // Delivers the scanner's result code and intent to the main activity as the answer to its
        // startActivityForResult call.
        shadowOf(main).receiveResult(intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals("nativeCallback({\"action\":\"QR\",\"text\":\"hola QR 42\"});",
                shadowOf(web()).getLastEvaluatedJavascript());
        // Taking the scanner through pause, stop and destroy releases the camera.
        c.pause().stop().destroy();
        assertTrue(cam.isReleased());
    }

    @Test
    public void blankFrameKeepsScanning() {
        QRActivity qr = openScanner().get();
        // A frame of all zero bytes holds no QR code, so the scanner keeps running.
        shadowOf(qr.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(qr.isFinishing());
    }
}
