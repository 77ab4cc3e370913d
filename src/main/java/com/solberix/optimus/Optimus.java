/*
 * The main activity: it loads app_url in a WebView and exposes its public methods to the page
 * through a JSInterface bridge named "Android". Results go back to the page as JavaScript calls
 * evaluated on the UI thread. These are nativeCallback for action objects, photoCallback, or the
 * function named in getPosition. Actions that need a runtime permission follow one pattern: check
 * the permission, otherwise request it with a request code, and onRequestPermissionsResult resumes
 * the same action on grant. Arguments needed after the grant (callback name, SMS phone and text)
 * are held in fields until then. The server URL and token are shared with GeolocationService
 * through PreferenceWrapper.
 */
package com.solberix.optimus;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.optimus.cam.QRActivity;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.databinding.ProgressDialogBinding;
import com.solberix.optimus.wifi.WifiPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad principal: muestra la página de app_url en un WebView y atiende las llamadas que la
 * página hace a través del puente JSInterface.
 */
public class Optimus extends Activity {

    private static final String TAG = "Optimus";
    /** Nombre del puente en la página: window.Android. */
    public static final String JS_BRIDGE = "Android";
    /**
     * FileProvider authority for camera photos. LOG_PROVIDER_AUTHORITY is used for dump zips in
     * showShareZip.
     */
    public static final String PROVIDER_AUTHORITY = "com.solberix.optimus.provider";
    public static final String LOG_PROVIDER_AUTHORITY = "com.solberix.optimus.logprovider";
    private static final String CHANNEL_ID = "optimus";

    /**
     * Permission request codes 1 to 5 are handled in onRequestPermissionsResult. Activity result
     * codes 10 and 11 are handled in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_PHOTO = 1;
    private static final int REQUEST_PERMISSION_QR = 2;
    private static final int REQUEST_PERMISSION_LOCATION = 3;
    private static final int REQUEST_PERMISSION_SMS = 4;
    private static final int REQUEST_PERMISSION_START = 5;
    private static final int REQUEST_PHOTO = 10;
    private static final int REQUEST_QR = 11;

    public FirebaseAnalytics mFirebaseAnalytics;

    private WebView webView;
    private NFC nfc;
    private AlertDialog progressDialog;
    private ProgressDialogBinding progressBinding;
    private LocationManager locationManager;
    private NativeGPSListener gpsListener;
    /**
     * Name of the page function that receives the next position. It is stored before a possible
     * permission request so the grant path can use it.
     */
    private String positionCallbackName;
    /**
     * While true, Back closes the activity. removeTOABtn sets it to false, after which Back only
     * steps back through the WebView history.
     */
    private boolean toaBackBtn = true;
    /**
     * Set by startCamera and read in onActivityResult to tell the page where the photo was
     * written.
     */
    private Uri photoUri;
    /**
     * Together with smsMessage, it holds checkSMS arguments until sendSms runs, directly or after
     * the SMS permission is granted.
     */
    private String smsPhone;
    private String smsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logg.createDirectorioLog(this);
        // Old dump files are cleared on each activity creation, right after the log directory is
        // ensured.
        Logg.deleteAllDumpFiles();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        nfc = new NFC(getApplicationContext(), this);
        nfc.nfcSupport();

        String url = getString(R.string.app_url);
        PreferenceWrapper.setUrlServer(this, serverOf(url));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so the first page load already sees window.Android.
        webView.addJavascriptInterface(new JSInterface(webView, this), JS_BRIDGE);
        Logg.info("Cargando " + url, TAG);
        webView.loadUrl(url);
        // Nothing is resumed when these are granted: REQUEST_PERMISSION_START falls to the default
        // case in onRequestPermissionsResult.
        requestStartPermissions();
    }

    /** Pide los permisos que ninguna llamada pide al usarse: Bluetooth (BtPlug) y notificaciones. */
    private void requestStartPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSION_START);
        }
    }

    /** Esquema, host y puerto de url; "" cuando no tiene servidor (una página file:). */
    static String serverOf(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the latest intent, and the NFC tag is read from the new intent.
        setIntent(intent);
        nfc.readTag(intent);
    }

    @Override
    protected void onPause() {
        nfc.stopForegroundDispatch();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // When Back is disabled and there is no WebView history, the press is ignored.
        if (toaBackBtn) {
            super.onBackPressed();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    // ---------------------------------------------------------------- llamadas a la página

    private void callPage(String function, JSONObject json) {
        // A JSONObject's string form is a valid JavaScript object literal, giving for example
        // nativeCallback({"action":"QR","text":"abc"}). runOnUiThread is used because callers such
        // as the dump upload thread run off the UI thread.
        final String script = function + "(" + json + ");";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public void doCallback(JSONObject json) {
        callPage("nativeCallback", json);
    }

    public void callbackPhoto(JSONObject json) {
        callPage("photoCallback", json);
    }

    public void callbackPosition(JSONObject json, String name) {
        callPage(name, json);
    }

    /**
     * Builds {"action": action} as the base for page callbacks. Callers chain further put calls
     * onto it.
     */
    private static JSONObject action(String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
        } catch (JSONException e) {
            Logg.error("Error armando Json", TAG);
        }
        return json;
    }

    // ---------------------------------------------------------------- permisos y resultados

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. For the location request that is ACCESS_FINE_LOCATION.
        // On denial the page gets no callback.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Logg.warn("Permiso denegado: " + requestCode, TAG);
            return;
        }
        switch (requestCode) {
            case REQUEST_PERMISSION_PHOTO:
                startCamera();
                break;
            case REQUEST_PERMISSION_QR:
                startActivityForResult(new Intent(this, QRActivity.class), REQUEST_QR);
                break;
            case REQUEST_PERMISSION_LOCATION:
                requestGpsUpdates();
                break;
            case REQUEST_PERMISSION_SMS:
                sendSms();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or QR screen sends nothing to the page.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == REQUEST_PHOTO) {
                // The page receives the content Uri string where the camera app wrote the photo.
                doCallback(action("photo").put("uri", photoUri.toString()));
            } else if (requestCode == REQUEST_QR && data != null) {
                doCallback(action("QR").put("text", data.getStringExtra(QRActivity.EXTRA_TEXT)));
            }
        } catch (JSONException e) {
            Logg.error("Error armando Json", "Optimus.onActivityResult");
        }
    }

    // ---------------------------------------------------------------- cámara y QR

    public void takePhoto() {
        if (hasPermission(Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_PHOTO);
        }
    }

    private void startCamera() {
        File dir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // A millisecond timestamp in the name gives each capture its own file.
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        photoUri = FileProvider.getUriForFile(this, PROVIDER_AUTHORITY, photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The grant flags let the camera app write through the FileProvider Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    public void checkQR() {
        if (hasPermission(Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(this, QRActivity.class), REQUEST_QR);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_QR);
        }
    }

    // ---------------------------------------------------------------- NFC

    public String getNFCLeido() {
        return nfc.nfcSerial;
    }

    public boolean detectNFC() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        // NfcAdapter.getDefaultAdapter returns null on devices without NFC, which counts here as
        // not available.
        return adapter != null && adapter.isEnabled();
    }

    public void openNFCConfiguration() {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    // ---------------------------------------------------------------- diálogos

    public void showProgressDialog(String title, String msg) {
        runOnUiThread(() -> {
            // The dialog is created once and reused. changeMsgProgressDialog does nothing until it
            // exists.
            if (progressDialog == null) {
                progressBinding = ProgressDialogBinding.inflate(getLayoutInflater());
                progressDialog = new AlertDialog.Builder(this)
                        .setView(progressBinding.getRoot())
                        .setCancelable(false)
                        .create();
            }
            progressBinding.progressTitle.setText(title);
            progressBinding.progressMessage.setText(msg);
            progressDialog.show();
        });
    }

    public void changeMsgProgressDialog(String title, String msg) {
        runOnUiThread(() -> {
            if (progressBinding != null) {
                progressBinding.progressTitle.setText(title);
                progressBinding.progressMessage.setText(msg);
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    public void showOkDialog(String title, String msg) {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.accept, null)
                .show());
    }

    // ---------------------------------------------------------------- ubicación

    public void getPosition(String name) {
        positionCallbackName = name;
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestGpsUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
    }

    private void requestGpsUpdates() {
        // Bridge calls arrive off the UI thread, and requestLocationUpdates with a listener needs
        // a looper thread. With 0 ms and 0 m as limits, the first fix arrives as soon as possible.
        runOnUiThread(() -> {
            gpsListener = new NativeGPSListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        });
    }

    public void updateLocation(Location location) {
        // Updates are removed on the first fix, which makes getPosition a one-shot reading.
        locationManager.removeUpdates(gpsListener);
        JSONObject json = new JSONObject();
        try {
            // Unlike GeolocationService, the page receives latitude, longitude and timestamp as
            // strings.
            json.put("latitude", String.valueOf(location.getLatitude()));
            json.put("longitude", String.valueOf(location.getLongitude()));
            json.put("timestamp", String.valueOf(location.getTime()));
        } catch (JSONException e) {
            Logg.error("Error armando Json", "Optimus.updateLocation");
        }
        callbackPosition(json, positionCallbackName);
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showGPSDisabledAlertToUser() {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage("El GPS está desactivado. ¿Desea activarlo?")
                .setCancelable(false)
                .setPositiveButton(R.string.accept, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show());
    }

    public boolean isBackgroundLocationPermissionEnabled() {
        return hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public void showBackgroundLocationPermissionDisabledAlertToUser() {
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage("Permita el acceso a la ubicación todo el tiempo en la configuración de la aplicación.")
                .setPositiveButton(R.string.accept, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .show());
    }

    public void removeTOABtn() {
        toaBackBtn = false;
    }

    // ---------------------------------------------------------------- SMS y red

    public void checkSMS(String phone, String msg) {
        smsPhone = phone;
        smsMessage = msg;
        if (hasPermission(Manifest.permission.SEND_SMS)) {
            sendSms();
        } else {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_PERMISSION_SMS);
        }
    }

    private void sendSms() {
        // No sent or delivery intents are passed, so the outcome of the SMS is not observed. The
        // log only records that it was handed to SmsManager.
        SmsManager.getDefault().sendTextMessage(smsPhone, null, smsMessage, null, null);
        Logg.info("SMS enviado a " + smsPhone, "Optimus.sendSms");
    }

    public boolean isAirplaneModeOn() {
        // Defaults to 0 (off) if the setting is absent.
        return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private NetworkInfo activeNetworkInfo() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean hasConnection() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnectedToWIFI() {
        NetworkInfo info = activeNetworkInfo();
        // Reports true only for an active Wi-Fi network, not for mobile data or other network
        // types.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // VALIDATED means the system confirmed internet access on the active network.
        // hasConnection only checks that a network is connected.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public void disconnectWifi() {
        WifiPlugin.disconnect(this);
    }

    // ---------------------------------------------------------------- datos y ajustes

    public String loadJsonFromAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            Logg.error("No se pudo leer el asset " + name + ": " + e.getMessage(), "Optimus.loadJsonFromAsset");
            // The page receives null when the asset is missing or unreadable.
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public void setIsRN15Active(boolean isRN15Active) {
        PreferenceWrapper.setIsRN15Active(this, isRN15Active);
    }

    public void setOptimusToken(String optimusToken) {
        PreferenceWrapper.setOptimusToken(this, optimusToken);
    }

    /** Un ajuste sin fijar se lee como el nombre de su clave (ver PreferenceWrapper): aquí da "". */
    private static String unsetAsEmpty(String value, String key) {
        // For example, with no token stored, getOptimusToken returns "" instead of "optimusToken".
        return key.equals(value) ? "" : value;
    }

    public String getUrlServer() {
        return unsetAsEmpty(PreferenceWrapper.getUrlServer(this), "urlServer");
    }

    public String getOptimusToken() {
        return unsetAsEmpty(PreferenceWrapper.getOptimusToken(this), "optimusToken");
    }

    // ---------------------------------------------------------------- notificaciones y servicios

    public void showNotification(String title, String msg) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call. IMPORTANCE_DEFAULT lets these alerts make sound,
        // unlike the service's low-importance channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // SINGLE_TOP delivers a tap to the running activity through onNewIntent when it is already
        // on top.
        Intent open = new Intent(this, Optimus.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // An id from the current milliseconds gives each notification its own slot, so new ones do
        // not replace earlier ones unless posted in the same millisecond.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name of the service.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- OptimusDump

    public void showShareZip(File zip) {
        Uri uri = FileProvider.getUriForFile(this, LOG_PROVIDER_AUTHORITY, zip);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The zip file name is used as the chooser title.
        startActivity(Intent.createChooser(send, zip.getName()));
    }

    /** Envía el zip a urlServer + "/optimusDump" y avisa a la página con la acción "optimusDump". */
    public void uploadOptimusDump(File zip) {
        // Settings are read before the thread starts. If the server is unset, getUrlServer gives
        // "", so the URL "/optimusDump" fails with an IOException and the result is false.
        final String urlServer = getUrlServer();
        final String token = getOptimusToken();
        new Thread(() -> {
            boolean sent = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urlServer + "/optimusDump").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/zip");
                connection.setRequestProperty("Optimus-Token", token);
                try (OutputStream out = connection.getOutputStream();
                     InputStream in = new FileInputStream(zip)) {
                    // The whole zip is read into memory before it is written to the connection.
                    out.write(readAll(in));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                Logg.info("Respuesta al subir " + zip.getName() + ": " + status, "Optimus.uploadOptimusDump");
                // Only 2xx counts as sent. For example, 201 is success, while 404 or 500 leaves
                // the zip in place.
                sent = status >= 200 && status < 300;
            } catch (IOException e) {
                Logg.error("Error subiendo OptimusDump: " + e.getMessage(), "Optimus.uploadOptimusDump");
            }
            if (sent) {
                // A zip that failed to upload is kept so it can be shared or uploaded again.
                Logg.deleteFile(zip);
            }
            try {
                // The page is told the result in both cases, for example
                // {"action":"optimusDump","result":false}.
                doCallback(action("optimusDump").put("result", sent));
            } catch (JSONException e) {
                Logg.error("Error armando Json", "Optimus.uploadOptimusDump");
            }
        }, "OptimusDump_Upload").start();
    }
}
