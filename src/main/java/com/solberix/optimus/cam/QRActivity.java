package com.solberix.optimus.cam;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.databinding.CamBinding;

import java.io.IOException;

/**
 * Lector de QR: muestra la vista previa de la cámara en cameraPreview, decodifica cada cuadro con
 * ZXing y devuelve a Optimus el primer texto leído en EXTRA_TEXT. Atrás devuelve RESULT_CANCELED.
 */
public class QRActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRActivity";
    public static final String EXTRA_TEXT = "text";

    private CamBinding binding;
    private final QRCodeReader reader = new QRCodeReader();
    private Camera.Size previewSize;
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = CamBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        binding.cameraPreview.addView(preview);
    }

    @Override
    protected void onPause() {
        // Se libera la cámara al salir de la pantalla; onResume la vuelve a abrir.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        binding.cameraPreview.removeAllViews();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logg.error("No se pudo mostrar la vista previa: " + e.getMessage(), TAG);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Cada cuadro llega en NV21: sus primeros ancho * alto bytes son la luminancia que lee ZXing.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Logg.info("QR leído", TAG);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
            finish();
        } catch (ReaderException e) {
            // Cuadro sin código: se sigue escaneando.
        } finally {
            reader.reset();
        }
    }
}
