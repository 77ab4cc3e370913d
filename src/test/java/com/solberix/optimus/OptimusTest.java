package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.controllers.log.Logg;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** Plays the page: every job goes through the bridge of the running activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimusTest {

    private Optimus activity;
    private WebView webView;
    /**
     * The bridge object page script would reach as window.JS_BRIDGE; every test calls through it
     * rather than through the activity.
     */
    private JSInterface bridge;
    /**
     * Set only by tests that need an HTTP endpoint; it stays null otherwise, and stop() checks for
     * that.
     */
    private NanoHTTPD server;

    @Before
    public void start() {
        // FileProvider keeps each authority's roots in a static cache; every test has new folders.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        // Storage state, NFC hardware and the NFC feature flag are all set before buildActivity,
        // so the activity already sees them while it is being created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(Optimus.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The interface comes from the shadow's record of addJavascriptInterface calls, so it is
        // the same instance the page would use.
        bridge = (JSInterface) shadowOf(webView).getJavascriptInterface(Optimus.JS_BRIDGE);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Idling the main looper first runs anything the bridge posted, so the script read next is the
     * one it produced. The result is null if nothing was evaluated yet.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Expects a script of the form name(json);. It drops name plus "(" and the last two characters
     * ");", so nativeCallback({"a":1}); yields {"a":1}. If the script starts with anything else,
     * the assertion fails and shows the whole script.
     */
    private JSONObject callback(String function) throws Exception {
        String js = page();
        assertTrue(js, js.startsWith(function + "("));
        return new JSONObject(js.substring(function.length() + 1, js.length() - 2));
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** A server on 127.0.0.1 that answers each request with the given status and body. */
    static NanoHTTPD serve(NanoHTTPD.Response.Status status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back with getListeningPort.
        // Every path gets the same fixed status and body.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(status, "application/json", body);
            }
        };
        server.start();
        return server;
    }

    static String url(NanoHTTPD server) {
        return "http://127.0.0.1:" + server.getListeningPort();
    }

    /** Waits up to 2 s for the server to hold fewer than count client connections open. */
    static boolean fewerOpenThan(NanoHTTPD server, int count) throws Exception {
        // Reads NanoHTTPD's private asyncRunner to get the list of client handlers still running.
        // The loop polls it at most 100 times, 20 ms apart, which is the 2 s limit.
        List<?> open = ((NanoHTTPD.DefaultAsyncRunner) org.robolectric.util.ReflectionHelpers
                .getField(server, "asyncRunner")).getRunning();
        for (int i = 0; i < 100 && open.size() >= count; i++) Thread.sleep(20);
        return open.size() < count;
    }

    @Test
    public void startLoadsAppUrlAndKeepsNoServerForAFilePage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("", activity.getUrlServer());
        assertEquals("http://host:8080", Optimus.serverOf("http://host:8080/a/b.html"));
    }

    @Test
    public void toastsTakeTheirDuration() {
        // A "success" toast is short and a "warning" toast is long; makeToast with duration 0 is
        // also short.
        bridge.showToast("success", "hecho");
        assertEquals("hecho", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        bridge.showToast("warning", "cuidado");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.makeToast("corto", 0);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void persistLoggWritesTodaysLog() throws Exception {
        bridge.persistLogg("linea de la pagina");
        assertTrue(new String(Files.readAllBytes(Logg.getLastLogFile().toPath())).contains("linea de la pagina"));
    }

    @Test
    public void sendToModemHandsTheModemDataToThePage() throws Exception {
        // The body has a '#' after the JSON, and the assertions show the page still receives
        // signal -60 under modemData, with secondAction echoing "7".
        server = serve(NanoHTTPD.Response.Status.OK, "{\"signal\":\"-60\"}#");
        bridge.sendToModem(url(server) + "/status", "7", true);
        JSONObject json = callback("nativeCallback");
        assertEquals("7", json.getString("secondAction"));
        assertEquals("-60", json.getJSONObject("modemData").getString("signal"));
        bridge.resetModem(url(server) + "/reset", "8");
        assertTrue(callback("nativeCallback").getBoolean("responseOk"));
        // Nine more resets make ten requests in all. Fewer than 10 open handlers within 2 s shows
        // each response's connection was released.
        for (int i = 0; i < 9; i++) bridge.resetModem(url(server) + "/reset", "8");
        assertTrue(fewerOpenThan(server, 10)); // connections are handed back, not left open
    }

    @Test
    public void failingModemSendsSecondActionMinusOne() throws Exception {
        // With a 500 answer, both the status call and the reset report secondAction "-1" to the
        // page.
        server = serve(NanoHTTPD.Response.Status.INTERNAL_ERROR, "{}");
        bridge.sendToModem(url(server) + "/status", "7", false);
        assertEquals("-1", callback("nativeCallback").getString("secondAction"));
        bridge.resetModem(url(server) + "/reset", "8");
        assertEquals("-1", callback("nativeCallback").getString("secondAction"));
    }

    @Test
    public void connectToWifiNetworkShowsProgressAndHandsTheNetworkToThePage() throws Exception {
        // The callback carries secondAction "10" and the SSID under networkData, while a progress
        // dialog is left showing.
        bridge.connectToWifiNetwork("modem", "clave", 3);
        JSONObject json = callback("nativeCallback");
        assertEquals("10", json.getString("secondAction"));
        assertEquals("modem", json.getJSONObject("networkData").getString("ssID"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressDialogShowsChangesAndHides() {
        // Each dialog call is followed by an idle because its effect only appears once the main
        // looper runs. The same Dialog instance is kept so the message change and the hide are
        // checked on it.
        bridge.showProgressDialog("Titulo", "Mensaje");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        bridge.changeMsgProgressDialog("Otro", "Cambiado");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cambiado", ((TextView) dialog.findViewById(R.id.progress_message)).getText().toString());
        bridge.hideProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okDialogHasAnAcceptButton() {
        bridge.showOkDialog("Aviso", "Listo");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Listo", shadowOf(dialog).getMessage().toString());
        assertEquals("Aceptar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void positionsReachTheNamedFunction() throws Exception {
        // returnPosition passes the given strings straight to the function named in its last
        // argument.
        bridge.returnPosition("1.5", "2.5", "99", "porPagina");
        assertEquals("2.5", callback("porPagina").getString("longitude"));

        // Fine location is granted before the request, and the idle lets the update request
        // register before simulateLocation delivers the fix.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.getCurrentPosition("porGps");
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.4);
        fix.setLongitude(-70.6);
        fix.setTime(1234L);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        JSONObject json = callback("porGps");
        assertEquals("-33.4", json.getString("latitude"));
        assertEquals("1234", json.getString("timestamp"));
        // No listener is left after the single fix, so one position ends the updates.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsAndBackgroundLocationAlertsOpenTheirSettings() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled, and the dialog's positive button opens the location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(bridge.isGpsEnabled());
        bridge.showGPSDisabledAlertToUser();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Background location reads false until that permission is granted.
        assertFalse(bridge.isBackgroundLocationPermissionEnabled());
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(bridge.isBackgroundLocationPermissionEnabled());
        bridge.showBackgroundLocationPermissionDisabledAlertToUser();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The background-location alert opens settings for this package, identified by a package:
        // URI.
        assertEquals(Uri.parse("package:com.solberix.optimus"), settings.getData());
    }

    @Test
    public void backLeavesUntilTheTOAButtonIsRemoved() {
        // The WebView reports history, and after removeTOABackBtn back navigates it instead of
        // closing the activity.
        shadowOf(webView).setCanGoBack(true);
        bridge.removeTOABackBtn();
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity, where removeTOABackBtn was not called and no WebView history was set,
        // finishes on back.
        Optimus other = Robolectric.buildActivity(Optimus.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void smsWaitsForThePermissionAndIsNotSentWhenDenied() {
        // sendSMS only requests SEND_SMS. Nothing is sent until a result arrives with the same
        // request code.
        bridge.sendSMS("+56911111111", "hola");
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A denial sends nothing; a later grant under the same code sends the "hola" passed
        // earlier.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());

        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("hola", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void networkStateQueries() {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(bridge.isAirplaneModeOn());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network counts as a connection but not as WiFi; a connected WiFi
        // network counts as both.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.hasConnection());
        assertFalse(bridge.isConnectedViaWIFI());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(bridge.isConnectedViaWIFI());

        // checkConnection depends on NET_CAPABILITY_VALIDATED: without it the network is reported
        // as unusable, and adding it flips the result to true.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertFalse(bridge.checkConnection());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertTrue(bridge.checkConnection());
    }

    @Test
    public void settingsVersionAndOfflineTables() throws Exception {
        // Both setters persist, one read back from preferences and the other through the activity.
        bridge.setIsRN15Active(true);
        bridge.setOptimusToken("token-1");
        assertTrue(PreferenceWrapper.getIsRN15Active(activity));
        assertEquals("token-1", activity.getOptimusToken());
        assertEquals(1, bridge.getVersion());
        // Passes only if getOfflineTables returns text that parses as a JSON object; otherwise the
        // constructor throws.
        new JSONObject(bridge.getOfflineTables());
        // A missing asset gives null instead of an exception.
        assertNull(activity.loadJsonFromAsset("no-existe.json"));
    }

    @Test
    public void notificationOpensTheApp() {
        bridge.showNotification("Titulo", "Texto");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the title, and its content intent reopens Optimus.
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Titulo", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(Optimus.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firebaseEventIsLoggedWithItsParameters() {
        // The outer key is the event name and the inner object its parameters, which are logged
        // under FirebaseAnalytics as "login user=tec1".
        bridge.firebaseLogEvent("{\"login\":{\"user\":\"tec1\"}}");
        assertEquals("login user=tec1", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void nfcTagSerialReachesThePage() {
        // Enabling the adapter makes detectNFC true, and readNFC turns on dispatch to this
        // activity.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        assertTrue(bridge.detectNFC());
        bridge.readNFC();
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());

        // The tag ID bytes 0x04 and 0xA1 come back as "04A1": uppercase hex with two digits per
        // byte, in byte order.
        Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1});
        activity.onNewIntent(tag);
        assertEquals("04A1", bridge.getNFCLeido());

        bridge.openNFCConfiguration();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The camera app writes a photo; the page gets its URI and then asks for its data. */
    private JSONObject takePhoto(int width, int height) throws Exception {
        grant(Manifest.permission.CAMERA);
        bridge.takePicture();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed of 7 gives the same pixels, and so the same JPEG size, on every run. Random
        // colours keep the JPEG from compressing small.
        Random random = new Random(7);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // OR-ing with 0xff000000 makes each pixel opaque. nextInt(0xffffff) supplies the
                // RGB part.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        String uri = callback("nativeCallback").getString("uri");
        assertEquals(output.toString(), uri);
        bridge.returnPhoto(uri);
        return callback("photoCallback");
    }

    @Test
    public void smallPhotoIsSentAsItIs() throws Exception {
        // A 40x30 photo already fits under Camara.MAX_FILE_SIZE, and its width comes back
        // unchanged.
        JSONObject photo = takePhoto(40, 30);
        assertTrue(photo.getLong("length") <= Camara.MAX_FILE_SIZE);
        assertEquals(40, photo.getInt("width"));
        assertFalse(photo.getString("base64").isEmpty());
    }

    @Test
    public void largePhotoIsCompressedBelowTheLimit() throws Exception {
        // A 200x200 noisy JPEG is brought under the limit while its height stays 200, so the
        // reduction leaves the pixel size as it was.
        JSONObject photo = takePhoto(200, 200);
        assertTrue(photo.getLong("length") <= Camara.MAX_FILE_SIZE);
        assertEquals(200, photo.getInt("height"));
    }

    @Test
    public void photoThatCannotBeDecodedIsKept() throws Exception {
        File photo = new File(activity.getFilesDir(), "foto.jpg");
        // 40000 zero bytes are not a decodable image.
        Files.write(photo.toPath(), new byte[40000]);
        // As on a phone, a bare path opens no stream through the resolver, so the file itself is used.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(photo.getPath()), new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.FileNotFoundException(photo.getPath());
            }
        });
        // After returnPhoto, the file on disk still has all 40000 bytes.
        bridge.returnPhoto(photo.getPath());
        assertEquals(40000, photo.length());
    }

    @Test
    public void cameraWaitsForItsPermission() {
        // Without the camera permission, takePicture starts the permission request rather than the
        // camera.
        bridge.takePicture();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void optimusDumpIsSharedAsAZipWithLogScreenshotAndEsb() throws Exception {
        // A log line is written first so the day's log exists to be zipped.
        bridge.persistLogg("antes del dump");
        bridge.makeZip("interaccion ESB", "shareOptimusDump");
        // The share goes out as a chooser wrapping a SEND intent of type application/zip. The
        // intent grants read access so the receiving app can open the zip URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(activity.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.append(e.getName()).append(' ');
        }
        // The regex also fixes the entry order: the day's log, then a screenshot JPEG, then
        // ESBInteractions.txt.
        assertTrue(names.toString(), names.toString().matches("debugZenit_[-0-9]+\\.log debugZenit_[-_0-9]+\\.jpg ESBInteractions\\.txt "));
        // Once a new activity has been set up, no optimusDump_ file is left in the log folder.
        Robolectric.buildActivity(Optimus.class).setup();
        assertEquals(0, dumps());
    }

    /**
     * Counts files whose names start with optimusDump_ in the folder that holds the day's log.
     */
    private static int dumps() throws Exception {
        return Logg.getLastLogFile().getParentFile().list((d, n) -> n.startsWith("optimusDump_")).length;
    }

    @Test
    public void aRunningTrackerIsStoppedBeforeStartingAgain() {
        // A GeolocationService is reported as already running, and startServiceWhereIsMyTech stops
        // it before anything else.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, GeolocationService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        bridge.startServiceWhereIsMyTech("");
        assertEquals(running.service, shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
    }

    /** Uploads a dump to a server that answers with status; returns what the page was told. */
    private JSONObject upload(NanoHTTPD.Response.Status status, String[] token) throws Exception {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                byte[] magic = new byte[2];
                try {
                    session.getInputStream().read(magic);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                token[0] = session.getUri() + " " + session.getHeaders().get("optimus-token") + " " + new String(magic);
                return newFixedLengthResponse(status, "text/plain", "");
            }
        };
        server.start();
        // The upload target is set in preferences so the dump goes to this local server.
        PreferenceWrapper.setUrlServer(activity, url(server));
        bridge.setOptimusToken("tok");
        bridge.makeZip("esb", "uploadOptimusDump");
        // Waits up to 100 polls of 50 ms for the page to be told about optimusDump. String.valueOf
        // turns a still-missing script into "null" instead of throwing.
        for (int i = 0; i < 100 && !String.valueOf(page()).contains("optimusDump"); i++) Thread.sleep(50);
        return callback("nativeCallback");
    }

    @Test
    public void acceptedUploadDeletesTheDump() throws Exception {
        String[] request = new String[1];
        assertTrue(upload(NanoHTTPD.Response.Status.OK, request).getBoolean("result"));
        // The request went to /optimusDump with the stored token, and its body starts with PK, the
        // signature that opens a zip file.
        assertEquals("/optimusDump tok PK", request[0]);
        assertEquals(0, dumps());
    }

    @Test
    public void refusedUploadKeepsTheDump() throws Exception {
        // An unauthorized answer reports result false, and the single dump stays in the log
        // folder.
        assertFalse(upload(NanoHTTPD.Response.Status.UNAUTHORIZED, new String[1]).getBoolean("result"));
        assertEquals(1, dumps());
    }
}
