package com.solberix.optimus.mock.server;

import android.content.Context;
import android.content.res.AssetManager;

import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.mock.server.runable.AbstractMockWebServer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Servidor mock de Android: sirve los assets de la app en los puertos ZM, TOA y ZAPI.
 */
public class AndroidWebServer extends AbstractMockWebServer {

    private static final String TAG = "AndroidWebServer";
    // Se fija antes de crear los servidores, que arrancan dentro del constructor.
    private static AssetManager assets;

    private AndroidWebServer(int port, String prefix) throws IOException {
        super(port, prefix);
    }

    @Override
    protected InputStream getInputStream(String fileName) throws IOException {
        return assets.open(fileName);
    }

    /**
     * Levanta los tres servidores mock. Si un puerto ya está tomado (por una llamada anterior) se
     * registra y se sigue con los demás.
     */
    public static void startMocks(Context context) {
        assets = context.getAssets();
        startMock(ZM_PORT, ZM_PREFIX);
        startMock(TOA_PORT, TOA_PREFIX);
        startMock(ZAPI_PORT, ZAPI_PREFIX);
    }

    private static void startMock(int port, String prefix) {
        try {
            new AndroidWebServer(port, prefix);
            Logg.info("Servidor mock en el puerto " + port, TAG);
        } catch (IOException e) {
            Logg.warn("No se pudo levantar el servidor en el puerto " + port + ": " + e.getMessage(), TAG);
        }
    }
}
