/*
 * Exposes device features to JavaScript running in the WebView: each annotated public method can
 * be called by page script and either returns a value at once or hands the work to the Optimus
 * activity. Results that arrive later reach the page through activity callbacks such as
 * doCallback, callbackPhoto and callbackPosition. The Wi-Fi and modem replies are JSON objects
 * tagged with "action" and a numeric "secondAction" string, so one page handler can tell which
 * request each reply answers. A single BtPlug and WifiPlugin are created per instance, so
 * Bluetooth calls made one after another share one session. The geolocation service is started and
 * stopped through Intents aimed at GeolocationService.
 */
package com.solberix.optimus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.controllers.bluetooth.BtPlug;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.mock.server.AndroidWebServer;
import com.solberix.optimus.net.SignalController;
import com.solberix.optimus.wifi.WifiPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android runs these bridge methods on a thread owned by the WebView, not the main thread, so
 * blocking work such as the modem HTTP requests does not freeze the UI.
 */
public class JSInterface {

    private static final String TAG = "JSI";
    /**
     * A green text colour, rgb(94, 158, 57), used only by warning toasts, which also get a white
     * background.
     */
    private static final int GREENWARN_TEXT_COLOR =  Color.rgb(94, 158, 57);

    private enum TOAST_TYPE { SUCCESS, INFO, WARNING, ERROR };
    /**
     * The Gson target type for firebaseLogEvent's payload: an outer map from event name to a map
     * of string parameters, for example {"login":{"method":"pin"}}.
     */
    public static final Type EVENT_TYPE = (new TypeToken<Map<String, Map<String,String>>>(){}).getType();

    //Indicadores de éxito y fracaso al levantar servicio de geolocalización
    private Integer SERVICE_OK = 1;
    /**
     * Both are boxed Integers returned from an int method, so they unbox on return: 1 means the
     * service started and 0 means it did not.
     */
    private Integer SERVICE_FAIL = 0;

    /**
     * The page's WebView, used only to build a Camara when a photo is returned.
     */
    private WebView viewOptimus;
    /**
     * Nearly every method delegates to this activity, either to act or to push results back to the
     * page.
     */
    private Optimus activity;
    private WifiPlugin wifiPlugin;
    private BtPlug btPlug;

    /**
     * Constructor recibe la vista y activity
     *
     * @param view
     * @param activity
     */
    public JSInterface(WebView view, Optimus activity) {
        this.viewOptimus = view;
        this.activity = activity;
        // Built once with the activity and used for connection checks, scans and modem
        // connections.
        wifiPlugin = new WifiPlugin(activity);

        // One BtPlug for the life of this bridge, so startBluetooth, getBluetoothInfo,
        // getTransponders and stopBluetooth all work on the same state.
        btPlug = new BtPlug();

    }

    @JavascriptInterface
    public void takePicture() {
        // This only starts the capture and returns nothing to the page. Encoding the image and
        // sending it back happens in returnPhoto.
        this.activity.takePhoto();
    }

    @JavascriptInterface
    public void returnPhoto(String photoPath) {
        // A new Camara is made on each call. The JSONObject it builds from the file at photoPath
        // goes unchanged to callbackPhoto.
        Camara c = new Camara(this.viewOptimus);
        Logg.info("returnPhoto: photoPath = " + photoPath, "Optimus");
        JSONObject base64Image = c.getPhotoData(photoPath);
        this.activity.callbackPhoto(base64Image);
    }

    @JavascriptInterface
    public void startQR() {
        this.activity.checkQR();
    }

    @JavascriptInterface
    public String getNFCLeido() {
        return this.activity.getNFCLeido();
    }

    @JavascriptInterface
    public void showToast(String type, String message) {
        Toast t = null;
        // The type is compared with the lower-case enum names, so only the exact strings "warning"
        // and "success" have their own branch. "info", "error", mixed case or null all fall to the
        // default long toast.
        if(TOAST_TYPE.WARNING.name().toLowerCase().equals(type)) {
            t = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
            // On newer platform targets getView returns null for plain text toasts, so the
            // recolouring is skipped there and the toast keeps its default look.
            View view = t.getView();
            if (view != null) {
                TextView text = view.findViewById(android.R.id.message);
                text.setTextColor(GREENWARN_TEXT_COLOR);
                Drawable drawable = view.getBackground();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }else if(TOAST_TYPE.SUCCESS.name().toLowerCase().equals(type)){
            t = Toast.makeText(this.activity, message, Toast.LENGTH_SHORT);
        }else{
            t = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
        }

        // Every branch assigns t, so show() always has a toast to display.
        t.show();
    }

    @JavascriptInterface
    public void makeToast(String text, int duration) {

        // Only a duration of exactly 1 gives a long toast. 0, 2 or any other value gives a short
        // one.
        Toast.makeText(this.activity, text, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showProgressDialog(String titulo, String mensaje) {
        this.activity.showProgressDialog(titulo, mensaje);
    }

    @JavascriptInterface
    public void hideProgressDialog(){
        this.activity.hideProgressDialog();
    }

    @JavascriptInterface
    public void changeMsgProgressDialog(String title, String message) {
        this.activity.changeMsgProgressDialog(title, message);
    }

    @JavascriptInterface
    public void showOkDialog(String title, String message){
        this.activity.showOkDialog(title, message);
    }

    @JavascriptInterface
    public void getCurrentPosition(String dojoCallbackName) {
        // The callback name is passed through so the activity can route the later reply, which
        // comes back through returnPosition and callbackPosition under that same name.
        this.activity.getPosition(dojoCallbackName);
    }

    @JavascriptInterface
    public void returnPosition(String latitude, String longitude, String timestamp, String dojoCallbackName) {
        // Latitude, longitude and timestamp are stored as the strings received, not as numbers.
        JSONObject location = new JSONObject();
        try {
            location.put("latitude", latitude);
            location.put("longitude", longitude);
            location.put("timestamp", timestamp);
        }catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.callbackPosition(location, dojoCallbackName);
    }

    @JavascriptInterface
    public void persistLogg(String logg) {
        Logg.persist(logg);
    }

    @JavascriptInterface
    public void removeTOABackBtn() {
        this.activity.removeTOABtn();
    }

    @JavascriptInterface
    public void isConnected() {
        // The reply uses secondAction "1". connectToModem uses "2", connectAndReturn "3",
        // connectToWifiNetwork "10" and the modem error path "-1".
        boolean result = this.wifiPlugin.isConnected(this.activity);
        Logg.info("Esta conectado  "+result, "JSInterface.isConnected");
        JSONObject json = new JSONObject();
        try {
            json.put("action", "WiFi");
            json.put("result", result);
            json.put("secondAction", "1");
        }catch(JSONException e) {
            // If building the JSON fails, the error is only logged and the partly filled object is
            // still sent to doCallback below.
            Logg.error("Error armando Json", "JSInterface.isConnected");
        }
        this.activity.doCallback(json);
    }

    @JavascriptInterface
    public void scanWiFi() {
       // This only starts a scan. The boolean is logged and never sent to the page.
       boolean result = this.wifiPlugin.initScanWifi(this.activity);
       Logg.info("Scan started "+result, "JSInterface.scanWiFi");
    }

    @JavascriptInterface
    public void connectAndReturn(String ssid, String passphrase, int maxAttempt) {
        // This is the same connectModem call as connectToModem. Only the "3" tag differs, so the
        // page can tell the two flows apart.
        boolean result = this.wifiPlugin.connectModem(this.activity, ssid, passphrase, maxAttempt);
        JSONObject json = new JSONObject();
        try {
            json.put("action", "WiFi");
            json.put("result", result);
            json.put("secondAction", "3");
        }catch(JSONException e) {
            Logg.error("Error armando Json", "JSInterface.connectAndReturn");
        }
        this.activity.doCallback(json);
    }

    @JavascriptInterface
    public void connectToWifiNetwork(String ssid, String password, int maxAttempt) {
        // No connection is made here. A progress dialog is shown and the credentials are sent to
        // doCallback under "networkData", with maxAttempt stored under the key "type" and
        // secondAction "10".
        this.activity.showProgressDialog("Conectando...", "Espere por favor.");

        JSONObject json = new JSONObject();
        JSONObject dataNetwork = new JSONObject();
        try{
            dataNetwork.put("ssID", ssid);
            dataNetwork.put("pass", password);
            dataNetwork.put("type", maxAttempt);

            json.put("action", "WiFi");
            json.put("networkData", dataNetwork);
            json.put("secondAction", "10");
        }catch (JSONException e){
            Logg.error("Error armando JSON", "JSInterface.connectToWifiNetwork");
        }
        this.activity.doCallback(json);
    }


    @JavascriptInterface
    public void connectToModem(String ssid ,String passphrase, int maxAttempt){
        // The boolean from connectModem is sent as "result", tagged with secondAction "2".
        boolean result = this.wifiPlugin.connectModem(this.activity,ssid, passphrase, maxAttempt);
        JSONObject json = new JSONObject();
        try {
            json.put("action","WiFi");
            json.put("result",result);
            json.put("secondAction","2");
        }catch (JSONException e){
            Logg.error("Error armando Json", "JSInterface.connectToModem");
        }
        this.activity.doCallback(json);
    }

    /**
     * Funcion que se apoya en la clase BtPlug y se encarga de solicitar la data de los
     * dispositivos Bluetooth emparejados
     * @return String - Con un Array JSON representando los dispositivos emparejados
     */
    @JavascriptInterface
    public String getPairedDevices(){

        // The application context is passed rather than the activity.
        Context context = this.activity.getApplicationContext();
        JSONArray dataPairedDevices = btPlug.getPairedDevices(context);
        // BtPlug gives null without BLUETOOTH_CONNECT or an adapter; the page then gets "null".
        Log.d("Optimus", "Array de dispositivos Bluetooth: "+dataPairedDevices);
        // String.valueOf turns a null array into the text "null" instead of throwing.
        return String.valueOf(dataPairedDevices);
    }

    @JavascriptInterface
    public String startBluetooth(String jsonMacs){

        try {
            // The argument must be a JSON array text, such as ["AA:BB:CC:DD:EE:FF"]. Malformed
            // input makes the method return the literal string "Error".
            JSONArray jsonArray = new JSONArray(jsonMacs);
            return btPlug.startBluetooth(jsonArray).toString();
        }catch (JSONException e){
            e.printStackTrace();
            return "Error";
        }
    }

    @JavascriptInterface
    public String getBluetoothInfo(){

        // Wrapped in String.valueOf, so a null partial result reaches the page as "null".
        return String.valueOf(btPlug.getPartialInfo());
    }

    @JavascriptInterface
    public String stopBluetooth(){

        return btPlug.stopBluetooth();
    }

    @JavascriptInterface
    public String getTransponders(){
        // The measurement result is turned into text the same way, so null becomes "null".
        return String.valueOf(btPlug.getResultadoMedicion());
    }

    @JavascriptInterface
    public void sendSMS(String phone, String message) {
        // The phone number and message go to the activity, which decides whether and how to send.
        this.activity.checkSMS(phone, message);
    }

    @JavascriptInterface
    public void sSignalObtaining() {
        // A fresh SignalController is made on each call. The level it collects is read later from
        // the static SignalController.signal field by getSignalLevel, so the two calls share state
        // only through that field.
        new SignalController(this.activity).startObtaining();
    }

    @JavascriptInterface
    public String getSignalLevel() {
        return String.valueOf(SignalController.signal);
    }

    @JavascriptInterface
    public boolean isAirplaneModeOn() {
        return activity.isAirplaneModeOn();
    }

    @JavascriptInterface
    public boolean hasConnection() {
        return activity.hasConnection();
    }

    @JavascriptInterface
    public boolean isConnectedViaWIFI() {
        return activity.isConnectedToWIFI();
    }

    @JavascriptInterface
    public void disconnectWifi() {
        activity.disconnectWifi();
    }

    /**
     * The method makes a blocking GET to url and joins the body lines without their line breaks.
     * It can drop the final character, parses the rest as a JSON object and replies with it under
     * "modemData". For example, the body {"a":1}; with removeLastCharacter true becomes {"a":1}.
     * Any failure, such as a bad URL, an I/O error, a body that is not JSON, or an empty body with
     * removeLastCharacter set, ends in the catch and sends the prebuilt error object.
     */
    @JavascriptInterface
    public void sendToModem(String url, String secondActionSend, boolean removeLastCharacter){
        // Received data from modem
        String data;
        // Final Json
        JSONObject json = new JSONObject();
        // Json For Error
        JSONObject jsonError = new JSONObject();
        try{
            // Json to be sent by default
            jsonError.put("action","modem");
            // The error reply is filled in before any network work, so the catch block always has
            // a complete object with secondAction "-1" to send.
            jsonError.put("secondAction","-1");
            // Request to modem
            URL page = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestMethod("GET");
            // HttpURLConnection.getInputStream throws for HTTP error statuses (400 and above), so
            // those responses go down the error path.
            InputStream stream = connection.getInputStream();
            BufferedReader modemBuffer = new BufferedReader(new InputStreamReader(stream));
            // The status code is read but not used. Only the body decides success here.
            connection.getResponseCode();

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = modemBuffer.readLine()) != null) {
                response.append(line);
            }
            modemBuffer.close();
            connection.disconnect();
            data = response.toString();

            Logg.info("Data recibida de modem: " + data, "JSInterface.sendToModem");
            // Taking substring(0, length - 1) on an empty body throws
            // StringIndexOutOfBoundsException, which the catch turns into the error reply.
            if(removeLastCharacter)
                data = data.substring(0, data.length() - 1);
            // The body must be a single JSON object. A JSON array or plain text throws and leads
            // to the error reply.
            JSONObject jsonData = new JSONObject(data);

            // Se crea el modelo Json para enviar de vuelta desde optimus
            json.put("action","modem");
            json.put("secondAction",secondActionSend);
            // modemData is nested as a parsed object, not as a string, so the page receives it
            // already structured.
            json.put("modemData", jsonData);
            // Retornamos el resolve a Optimus
            this.activity.doCallback(json);
        }catch (Exception e) {
            Logg.error(e.getMessage(), "JSInterface.sendToModem");
            this.activity.doCallback(jsonError);
        }


    }

    /**
     * Only the status of a GET to url counts here, and the body is never read. A 200 status sends
     * responseOk true, and any other status that still opens a stream sends false.
     */
    @JavascriptInterface
    public void resetModem(String url, String secondActionSend){
        int status;
        JSONObject json = new JSONObject();
        JSONObject jsonError = new JSONObject();
        try{
            jsonError.put("action","modem");
            jsonError.put("secondAction","-1");
            // Request to modem
            URL page = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestMethod("GET");
            // For statuses of 400 and above this call throws first, so the page gets the
            // secondAction "-1" error object rather than responseOk false.
            InputStream stream = connection.getInputStream();
            BufferedReader modemBuffer = new BufferedReader(new InputStreamReader(stream));

            status = connection.getResponseCode();
            modemBuffer.close();
            connection.disconnect();

            // Se crea el modelo Json para enviar de vuelta desde optimus
            json.put("action","modem");
            json.put("secondAction",secondActionSend);
            Logg.info("Status recibido en el reset: "+status, "JSInterface.resetModem");
            if(status == 200){
                json.put("responseOk", true);
            }else{
                json.put("responseOk", false);
            }
            // Retornamos el resolve a Optimus
            this.activity.doCallback(json);
        }catch (Exception e){
            Logg.error(e.getMessage(), "JSInterface.resetModem");
            this.activity.doCallback(jsonError);
        }


    }

    @JavascriptInterface
    public String getOfflineTables(){
        // The asset's text is returned as loaded by the activity, with no parsing on this side.
        return this.activity.loadJsonFromAsset("mt.json");
    }

    @JavascriptInterface
    public boolean checkConnection(){

        return this.activity.checkConnection();
    }

    @JavascriptInterface
    public void setIsRN15Active(boolean isRN15Active){
        Logg.info("Setting isRN15Active: " + isRN15Active, "JSI.setIsRN15Active");
        this.activity.setIsRN15Active(isRN15Active);
    }

    @JavascriptInterface
    public int getVersion(){
        // This stays 0 if the package lookup fails, so the page gets 0 instead of an exception.
        int version = 0;
        try {
            PackageInfo pInfo = activity.getApplicationContext()
                    .getPackageManager().getPackageInfo(activity.getApplicationContext()
                            .getPackageName(), 0);
            version = pInfo.versionCode;
            Logg.info("Getting version of APK: " + version, "JSI.getVersion");
        }catch (PackageManager.NameNotFoundException e) {
            Logg.error("Error al obtener el número de versión: " + e, "JSInteface.getVersion");
        }

        return version;
    }

    @JavascriptInterface
    public void startServer() throws IOException {

        // An IOException from startMocks is thrown out of this method, and then the log line below
        // does not run.
        AndroidWebServer.startMocks(this.activity.getApplicationContext());
        Logg.info("Starting AssetServers", "JSI.startServer");


    }

    @JavascriptInterface
    public void readNFC(){

        // Foreground dispatch is set up only when the device both supports NFC and has it switched
        // on. In every other case the outcome is only logged and the page gets no reply.
        NFC nfc = new NFC(this.activity.getApplicationContext(), this.activity);
        boolean support = nfc.nfcSupport();
        if(support){
            Logg.info("The device suppont NFC Technology", "NFC");
            boolean enabled = nfc.nfcEnabled();
            if(enabled){
                Logg.info("The device has NFC Technology ENABLED", "NFC");
                nfc.setupForegroundDispatch();
            }else{
                Logg.info("The device has NFC Technology DISABLED", "NFC");
            }
        }else{
            Logg.info("The device NOT suppont NFC Technology", "NFC");
        }
    }

    @JavascriptInterface
    public boolean detectNFC()
    {
        return this.activity.detectNFC();
    }

    @JavascriptInterface
    public void openNFCConfiguration()
    {
        this.activity.openNFCConfiguration();
    }

    @JavascriptInterface
    public void firebaseLogEvent(String json){

        // Gson builds an insertion-ordered map, so toArray()[0] is the first event name in the
        // JSON. Any later events are ignored, and an empty object {} throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Map> sendData = (new Gson()).fromJson(json, EVENT_TYPE);
        String event = (String)sendData.keySet().toArray()[0];
        Map<String,String> params = sendData.get(event);
        Bundle bundle = new Bundle();

        // For example, {"screen_view":{"screen":"home","id":"7"}} logs "screen_view" with a bundle
        // holding screen=home and id=7, all as strings.
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            bundle.putString(key, params.get(key));
        }

        // The event is sent through the activity's analytics instance, so that field must be set
        // before the page calls this.
        activity.mFirebaseAnalytics.logEvent(event, bundle);
        Logg.info("logging Event: "+json, "JSI.firebaseLogEvent");

    }

    @JavascriptInterface
    public void showNotification(String title, String msg){
        activity.showNotification(title, msg);
    }

    @JavascriptInterface
    public void setOptimusToken(String optimusToken){
        // Stored on the activity, where startServiceWhereIsMyTech later reads it as a required
        // extra for the service.
        activity.setOptimusToken(optimusToken);
        Logg.info("Setting optimus authentication token", "JSI.startServer");
    }

    @JavascriptInterface
    public void makeZip(String optimusDump, String action) throws IOException, URISyntaxException {

        // The drawing cache is switched on just long enough to copy the root view into a bitmap,
        // which gives a screenshot that goes into the dump file.
        View v1 = activity.getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);

        Logg.info("Generating OptimusDump...", "JSI.makeZip");
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        // The dump text from the page and the screenshot are combined into one file by Logg.
        File optimusDumpFile = Logg.generateOptimusDumpFile(bitmap, optimusDump);
        Logg.info(String.format("OptimusDump file generated: %s - Action: %s",optimusDumpFile.getName(), action), "JSI.makeZip");

        // Only "shareOptimusDump" and "uploadOptimusDump" trigger further work. For any other
        // action the file is generated and left alone, and a null action throws here.
        if(action.equals("shareOptimusDump"))
            activity.showShareZip(optimusDumpFile);
        else if (action.equals("uploadOptimusDump"))
            activity.uploadOptimusDump(optimusDumpFile);
    }

    @JavascriptInterface
    public int startServiceWhereIsMyTech(String accountId){

        // If the service is already running it is stopped first, so each call restarts it with the
        // current URL, token and account id.
        Boolean servActivo = activity.isMyServiceRunning(GeolocationService.class);

        if (servActivo){
            Logg.info("Ya existe un servicio de geolocalización en ejecución. Este se detendrá y se ejecutará uno nuevo.", "JSInterface.startServiceWhereIsMyTech");
            this.stopServiceWhereIsMyTech();
        }

        // The extras are filled and logged before validation, so the log shows the values even
        // when the start is then refused.
        Intent i = new Intent(this.activity.getApplicationContext(), GeolocationService.class);
        String urlServer = this.activity.getUrlServer();
        String optimusToken = this.activity.getOptimusToken();
        i.putExtra("urlServer", urlServer);
        i.putExtra("optimusToken", optimusToken);
        i.putExtra("resourceId", accountId);
        Logg.info( String.format("resourceId: %s - urlServer: %s", accountId, urlServer), "GeolocationService.bgTask");

        // Each of the three values must be non-null and non-empty. If one is missing, the method
        // returns 0 without starting anything.
        if(accountId == null || accountId.isEmpty() || urlServer == null || urlServer.isEmpty() || optimusToken ==null || optimusToken.isEmpty()) {
            Logg.error("Información insuficiente para poder iniciar el servicio.", "JSInteface.startServiceWhereIsMyTech");
            return SERVICE_FAIL;
        }

        //Si indicador es 1, es que pudo ejecutar el servicio. Si es 0, no se pudo ejecutar.
        Integer servicioInicializado = SERVICE_FAIL;
        Logg.info("Iniciando servicio de Geolocalización.", "JSInteface.startServiceWhereIsMyTech");

        try {
            ComponentName result = null;
            // Android 8.0 (API 26) and later require startForegroundService to start a service
            // from this context, while older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) result = activity.startForegroundService(i);
            else result = activity.startService(i);

            // A null ComponentName means no matching service was found, which counts as a failure.
            if (result != null) {
                Logg.info("Servicio inicializado correctamente.", "JSInteface.startServiceWhereIsMyTech");
                servicioInicializado = SERVICE_OK;
            } else {
                Logg.error("El servicio de geolocalización no se ha ejecutado.", "JSInteface.startServiceWhereIsMyTech");
                servicioInicializado = SERVICE_FAIL;
            }
        }catch (Exception e){
            // An exception such as a refused start leaves servicioInicializado at SERVICE_FAIL, so
            // the page receives 0.
            Logg.error("Error al validar el estado del servicio.", "JSInteface.startServiceWhereIsMyTech");
        }
        return servicioInicializado;
    }

    @JavascriptInterface
    public void stopServiceWhereIsMyTech(){
        try{
            // stopService returns true only when a matching service was running and has been
            // stopped, and false when none was running.
            Boolean servicioDetenido = activity.stopService(new Intent(this.activity.getApplicationContext(), GeolocationService.class));
            if (servicioDetenido) Logg.info("Servicio finalizado correctamente.", "JSInteface.stopServiceWhereIsMyTech");
            else Logg.info("El servicio de geolocalización no se ha detenido porque no estaba en ejecución.", "JSInteface.stopServiceWhereIsMyTech");
        }catch (Exception e){
            Logg.error("Se produjo un error al intentar detener el servicio.", "JSInterface.stopServiceWhereIsMyTech");
        }
    }

    @JavascriptInterface
    public boolean isGpsEnabled()
    {
        return this.activity.isGpsEnabled();
    }

    @JavascriptInterface
    public  void showGPSDisabledAlertToUser()
    {
        this.activity.showGPSDisabledAlertToUser();
    }

    @JavascriptInterface
    public boolean isBackgroundLocationPermissionEnabled()
    {
        // A direct pass-through, so the page gets whatever the activity reports, with no caching
        // on this side.
        return this.activity.isBackgroundLocationPermissionEnabled();
    }

    @JavascriptInterface
    public  void showBackgroundLocationPermissionDisabledAlertToUser()
    {
        this.activity.showBackgroundLocationPermissionDisabledAlertToUser();
    }
}
