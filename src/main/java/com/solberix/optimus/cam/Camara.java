/*
 * Turns a photo given as a path or content URI into a JSON object for the WebView, holding its
 * url, byte length, base64 data, width and height. The source is first copied into a cache file,
 * its size is checked, and if it exceeds MAX_FILE_SIZE it is re-encoded as JPEG in place at
 * falling quality. The WebView serves only as a source of Context. getPhotoData is the entry point
 * and gives null instead of an exception on any failure.
 */
package com.solberix.optimus.cam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class Camara {
    private WebView optWebview;

    /**
     * 37 * 1024 = 37888 bytes; only files strictly larger than this are compressed.
     */
    public static final long MAX_FILE_SIZE = 37888L; // 37 KB * 1024

    public Camara(WebView web) {
        optWebview = web;
    }



    /**
     * @param imagen ruta o URI de la foto
     * @brief getPhotoData -> Obj para WebView
     * @return JSONObject con los datos de la foto ({"url":String, "length":long, "base64":"string with data", "width":int, "height":int}) o null si falla
     */
    public JSONObject getPhotoData(String imagen) {

        // Stays null when getPhotoForStore returns null or throws.
        JSONObject resultado = null;
        try {
            resultado = getPhotoForStore(imagen);
        } catch(Exception e) {
            Log.d("Optimus","Camara: "+e.toString());
        }

        return resultado;
    }

    private long getFileSize(String path) {
        long size = -1;
        Log.d("optimus","getTamanioFoto, path: "+path);
        try {
            File file = new File(path);
            // File.length() gives 0 for a missing file instead of throwing, so such a path takes
            // the no-compression branch.
            size = file.length();
            Log.d("optimus","getTamanioFoto, File lenght: "+size);
        } catch (Exception e) {
            Log.d("optimus",e.toString());
        }
        return size;
    }

    /**
     * Reads the file in 1 KB chunks and encodes it with NO_WRAP so the base64 text has no line
     * breaks; any failure yields an empty string.
     */
    private String getBase64FromFile(String path) {
        String base64result = "";
        try {
            Uri uri = Uri.fromFile(new File(path));
            InputStream inputStream = optWebview.getContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = inputStream.read(buffer);
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }
            inputStream.close();
            byte[] data = outputStream.toByteArray();
            base64result = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("optimus",e.toString());
        }
        return base64result;
    }

    private JSONObject getPhotoForStore(String pathImg) {

        Log.d("Optimus","pathImg: "+pathImg);
        JSONObject resultado = new JSONObject();

        Uri uri = Uri.parse(pathImg);
        ContentUriToFile convertidor = new ContentUriToFile(optWebview.getContext());
        String imgSrc = pathImg;
                try {
                    // On success the work continues on the cache copy, so compression overwrites
                    // the copy and not the source; if the copy throws IOException, imgSrc keeps
                    // the given path.
                    File file = convertidor.convertContentUriToFile(uri);
                    imgSrc = file.toString();
                } catch (IOException ex) { }

        // Check if the path contains "file://" at the beginning
        String filePath = imgSrc;
        try {
            if (imgSrc.contains("file://")) {
                filePath = imgSrc.substring(7); // Remove "file://" part

            }
            resultado.put("url",imgSrc);
            long lenght = getFileSize(filePath);
            // Each pass decodes the file written by the previous pass and writes it back, trying
            // qualities 80, 70, ... 10, at most eight passes.
            if (lenght > MAX_FILE_SIZE) { //Es mayor a 37 KB por ende se debe comprimir
                Log.d("Optimus", "Foto del cielo > MAX_FILE_SIZE");
                boolean stopEnd = false;
                int baseCompressQuality = 80;
                while (!stopEnd) {
                    Log.d("Optimus", "Antes del decodeFile");
                    Bitmap orig = BitmapFactory.decodeFile(filePath);
                    Log.d("Optimus", "Después del decodeFile con este bitmap: " + orig);
                    // If the file can't be decoded, the loop ends and length keeps the original
                    // size.
                    if (orig == null) {
                        // Nothing to compress; the file is left as it is.
                        break;
                    }
                    File f = new File(filePath);
                    Log.d("Optimus", "Luego de instanciar File con este file: " + f);
                    Log.d("Optimus", "Antes de instanciar FileOutputStream");
                    try (OutputStream fOut = new FileOutputStream(f)) {
                        Log.d("Optimus", "Después instanciar FileOutputStream");
                        orig.compress(Bitmap.CompressFormat.JPEG, baseCompressQuality, fOut);
                        Log.d("Optimus", "Después de orig.compress");
                        fOut.flush();
                    }
                    // Example: a pass at 80 gives 50000 bytes, so quality becomes 70 and the loop
                    // repeats; a pass at 70 giving 36000 bytes ends it.
                    baseCompressQuality = baseCompressQuality - 10;
                    lenght = getFileSize(filePath);
                    // La última compresión se hace con calidad 10
                    if (baseCompressQuality < 10 || lenght <= MAX_FILE_SIZE)
                        stopEnd = true;
                }
                resultado.put("base64",getBase64FromFile(filePath)); //Paso la foto comprimida a base64
                // The size after the last pass, which can still exceed MAX_FILE_SIZE if quality 10
                // was not enough.
                resultado.put("length",lenght);
            } else {
                Log.d("Optimus", "Foto del cielo <= MAX_FILE_SIZE");
                resultado.put("base64",getBase64FromFile(filePath));
                resultado.put("length",lenght);
            }
            // Decodes the final file again for its size; if decoding returns null, getWidth
            // throws, the catch below logs it and the method returns null.
            Bitmap imgBitmap = BitmapFactory.decodeFile(filePath);
            resultado.put("width",imgBitmap.getWidth());
            resultado.put("height",imgBitmap.getHeight());
            return resultado;
        } catch(Exception e) {
            Log.d("optimus",e.toString());
        }
        return null;
    }




}
