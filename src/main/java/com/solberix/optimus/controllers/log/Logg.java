package com.solberix.optimus.controllers.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All state is static. existDirectory stays false until createDirectorioLog succeeds, and every
 * file method checks it first, so nothing reaches disk before that call.
 */
public final class Logg {

    private static final String LOGG_CREATE_DIRECTORIO_LOG = "Logg.createDirLog";

    private static final SimpleDateFormat _dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");
    private static boolean existDirectory = false;
    private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private static final SimpleDateFormat _dateFormatSimplified = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
    private static File directory = null;

    /**
     * @param log valor a persistir
     */
    private static synchronized void writeFile(String log) {
        // If the directory was never prepared, the line is dropped silently.
        if (existDirectory) {
            // There is one file per calendar day. The name carries only yyyy-MM-dd, so every line
            // written on the same day goes to debugZenit_<yyyy-MM-dd>.log.
            File file = new File(directory, "debugZenit_" + _dateFormatFile.format(System.currentTimeMillis()) + ".log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The true flag opens the file in append mode; without it each line would replace
                // the whole day's file.
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
                buf.append(log);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Metodo que busca el arhivo log agregando la fecha actual al nombre fijo del archivo
     * @return retorna un archivo tipo file o lanza una excepcion si no encuentra el archivo o el directorio no existe
     * @throws IOException
     */
    public static synchronized File getLastLogFile() throws IOException {
        // Only today's file is looked up; this throws when nothing has been logged today yet.
        if (!existDirectory){
            throw new IOException("El directorio de log no existe");
        }

        String fileName = "debugZenit_" + _dateFormatFile.format(System.currentTimeMillis()) + ".log";
        File file = new File(directory,fileName );
        if (file.exists()){
            return file;
        }else{
           throw new IOException(String.format("El archivo de log %s no existe",fileName));
        }
    }

    public static synchronized File getFileByName(String name) throws IOException {
        if (!existDirectory){
            throw new IOException("El directorio no existe");
        }

        File file = new File(directory,name );
        if (file.exists()){
            return file;
        }else{
            throw new IOException(String.format("El archivo  %s no existe",name));
        }
    }

    public static synchronized List<File> getLastNLogFiles(int quantity) throws IOException {
        if (!existDirectory || quantity <= 0) {
            throw new IOException("El directorio de log no existe o la cantidad solicitada es invalida");
        }

        List<File> files = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();

        // quantity counts calendar days going back from today, not files found. Days without a
        // file are skipped, so asking for 5 returns between 0 and 5 files, newest first.
        while (quantity > 0) {
            String fileName = "debugZenit_" + _dateFormatFile.format(calendar.getTime()) + ".log";
            File file = new File(directory, fileName);

            if (file.exists()) {
                files.add(file);
            }

            // Restar un día al calendario
            calendar.add(Calendar.DATE, -1);
            quantity--;
        }

        return files;
    }


    /**
     * Metodo para crear el directorio de log
     * Si el archivo no existe se intentara crear el directorio en la ruta ya establecida
     * En caso de existir ese directorio se validara que identificador existDirectory  tenga valor true
     */
    public static synchronized void createDirectorioLog(Context context) {
        Log.d(LOGG_CREATE_DIRECTORIO_LOG, "entro a crear directorio");
        try {
            Log.d(LOGG_CREATE_DIRECTORIO_LOG, "entro al try");
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "Se mont\u00f3 el medio.");
                // Above SDK 29 the app-specific external files dir is used instead of the shared
                // storage root.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    directory = new File(context.getExternalFilesDir(null) + "/ZENIT");
                } else {
                    File folder = Environment.getExternalStorageDirectory();
                    directory = new File(folder.getAbsolutePath() + "/ZENIT");
                }

                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "La variable dir tiene: " + directory.getAbsolutePath());

                if (!directory.exists()) {
                    // mkdirs returns false on failure, which leaves existDirectory false and turns
                    // off all file logging.
                    existDirectory = directory.mkdirs();
                } else {
                    existDirectory = true;
                }
                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "existDirectory: " + existDirectory);
            } else {
                Log.d(LOGG_CREATE_DIRECTORIO_LOG, "no esta montada la tarjeta");
            }
        } catch (Exception e) {
            // The exception only goes to logcat; existDirectory keeps whatever value it had
            // before.
            Log.d(LOGG_CREATE_DIRECTORIO_LOG, "error al crear: " + e.getMessage());
        }
    }

    /**
     * Metodo para persistir en el archivo de log
     * @param data datos a persistir
     */
    public static synchronized void persist(String data) {
        // The timestamp is prepended with no separator; the level methods start data with " - " to
        // provide one.
        writeFile(_dateFormat.format(System.currentTimeMillis()) + data);
    }

    /**
     * Metodo para persistir nivel de error INFO logger <p>INFO</p>
     * @param data datos a persistir
     * @param tag punto de origen de los datos
     */
    public static void info(String data, String tag) {
        Log.i(tag, data);
        // The number after the timestamp marks the level in the file: 1 error, 2 warn, 3 info, 4
        // debug.
        persist(" - 3 [" + tag + "]: " + data);
    }

    /**
     * Metodo para persistir nivel de error en logger <p>ERROR</p>
     * @param data datos a persistir
     * @param tag  punto de origen de los datos
     */
    public static void error(String data, String tag) {
        Log.e(tag, data);
        persist(" - 1 [" + tag + "]: " + data);
    }

    /**
     * Metodo para persistir nivel de error en logger <p>WARN</p>
     * @param data datos a persistir
     * @param tag  punto de origen de los datos
     */
    public static void warn(String data, String tag) {
        Log.w(tag, data);
        persist(" - 2 [" + tag + "]: " + data);
    }

    /**
     * Metodo para persistir nivel de error en logger <p>DEBUG</p>
     * @param data datos a persistir
     * @param tag  punto de origen de los datos
     */
    public static void debug(String data, String tag) {
        Log.d(tag, data);
        persist(" - 4 [" + tag + "]: " + data);
    }

    /**
     * A partir de los datos de entrada, se genera un archivo ZIP que contiene la captura de pantalla,
     * los archivos de log de los ultimos 5 dias, y su interaccion con el ESB. Luego, los archivos temporales son
     * eliminados.
     * @param screenshot Captura de pantalla.
     * @param esbInteractions Logs de interaccion con el ESB.
     * @return Archivo ZIP con los datos solicitados.
     * @throws IOException
     */
    public static synchronized File generateOptimusDumpFile(Bitmap screenshot, String esbInteractions) throws IOException {

        File screenshotFile = saveScreenshot(screenshot);

        // This throws IOException when the directory does not exist, so no zip is produced. The 5
        // means days, not files.
        List<File> files = getLastNLogFiles(5);
        files.add(screenshotFile);

        File esbFile = saveESBInteractions(esbInteractions);
        files.add(esbFile);

        // The zip holds copies. Afterwards only the screenshot and the ESB file are deleted; the
        // daily logs stay.
        File zip = saveZip(files);

        try {
            screenshotFile.delete();
            esbFile.delete();
        } catch (Exception e) {
            error("Error trying to delete temporary files: " + e, "Logg.generateOptimusDumpFile");
        }

        return zip;
    }

    /**
     * Transforma el screenshot a un archivo con formato .jpg
     * @param screenshot Captura de pantalla del momento en que se llama este metodo.
     * @return Retorna el archivo generado con la captura.
     */
    private static synchronized File saveScreenshot(Bitmap screenshot) {
        File screenshotFile = null;
        if (existDirectory) {
            // The millisecond timestamp keeps successive screenshots apart. If a file with the
            // same name already exists, it is returned without being rewritten.
            screenshotFile = new File(directory, "debugZenit_" + _dateFormatSimplified.format(System.currentTimeMillis()) + ".jpg");

            if (!screenshotFile.exists()) {
                try {
                    FileOutputStream out = new FileOutputStream(screenshotFile);
                    // 100 is the maximum JPEG quality.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return screenshotFile;
    }

    /**
     * Metodo encargado de comprimir y crear un archivo contenedor de los archivos recibidos
     * @param files archivos a comprimir
     * @return Retorna el archivo contenedor
     * @throws IOException
     */
    private static synchronized File saveZip(List<File> files) throws IOException {
        String FILENAME = "optimusDump_" + _dateFormatSimplified.format(System.currentTimeMillis()) + ".zip";
        byte[] buffer = new byte[1024];
        // The dump is written next to the logs, and its "optimusDump_" name is what
        // deleteAllDumpFiles matches later.
        FileOutputStream fs = new FileOutputStream(directory + "/" + FILENAME);
        ZipOutputStream zos = new ZipOutputStream(fs);

        for (File file : files) {
            // A file that cannot be read is reported and skipped; the zip is still closed and
            // returned with the rest.
            try (FileInputStream fis = new FileInputStream(file)) {
                zos.putNextEntry(new ZipEntry(file.getName()));
                int length;
                // read returns -1 at end of stream; a count of 0 writes nothing.
                while ((length = fis.read(buffer)) >= 0) {
                    zos.write(buffer, 0, length);
                }
                fis.close();
            } catch (IOException e) {
                System.err.println("Error reading file: " + file.getAbsolutePath());
                e.printStackTrace();
            }
        }
        zos.close();
        fs.close();
        return new File(directory, FILENAME);
    }

    /**
     * Crea un archivo con los datos de interaccion con el ESB.
     * Se llama al archivo "ESBInteractions.txt".
     * @param interactions Datos de interaccion con el ESB.
     * @return Retorna el archivo final.
     */
    private static synchronized File saveESBInteractions(String interactions) {
        File esbInteractionsFile = null;
        if (existDirectory) {
            // The name is fixed and writes append, so any text left from an earlier dump comes
            // first. generateOptimusDumpFile deletes the file after zipping.
            esbInteractionsFile = new File(directory, "ESBInteractions.txt");

            if (!esbInteractionsFile.exists()) {
                try {
                    esbInteractionsFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                BufferedWriter buf = new BufferedWriter(new FileWriter(esbInteractionsFile, true));
                buf.append(interactions);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return esbInteractionsFile;
    }

    /**
     * Elimina el archivo especificado.
     * @param file Archivo a eliminar.
     */
    public static synchronized void deleteFile(File file) {
        String filename = file.getName();
        try {
            // Outcomes go through info, so they also land in the day's log file.
            info(String.format("Trying to delete file: %s", filename), "Logg.deleteFile");

            if (file.delete()) {
                info(String.format("File %s has been deleted successfully.", filename), "Logg.deleteFile");
            } else {
                info(String.format("File %s could not be deleted.", filename), "Logg.deleteFile");
            }
        } catch (SecurityException e) {
            error(String.format("Error deleting %s: %s", filename, e.getMessage()), "Logg.deleteFile");
            e.printStackTrace();
        }
    }

    /**
     * Elimina todos los archivos del directorio ZENIT cuyo nombre contenga "optimusDump_".
     */
    public static synchronized void deleteAllDumpFiles() {
        try {
            // The name is matched anywhere, not only as a prefix. A null directory or a failed
            // listing ends up in the catch below.
            for (String filename : directory.list()) {
                if (filename.contains("optimusDump_")) {
                    info(String.format("Deleting OptimusDump file: %s", filename), "Logg.deleteAllDumpFiles");
                    File dumpFile = new File(directory, filename);
                    dumpFile.delete();
                }
            }
        } catch (Exception e) {
            error(String.format("Error deleting OptimusDump files: %s", e.getMessage()), "Logg.deleteAllDumpFiles");
            e.printStackTrace();
        }
    }
}
