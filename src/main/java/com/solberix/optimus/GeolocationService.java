/*
 * A foreground service that reports the device's GPS position to a location API. onStartCommand
 * stores the server URL, token and resource id from the intent, or reuses the stored ones when the
 * system restarts the service with no intent. It then starts GPS updates and, if no settings are
 * cached yet, queues getLocationSettings on the single background thread. That task fetches the
 * API URL and Authorization value into PreferenceWrapper. Each onLocationChanged queues
 * sendLocation on that same thread, so sends wait behind the settings fetch, and sends that find
 * no settings are dropped. onDestroy removes the updates and shuts the executor down, which also
 * stops a pending notification refresh.
 */
package com.solberix.optimus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Servicio en primer plano que informa la ubicación del técnico a la API de ubicación
public class GeolocationService extends Service implements LocationListener {

    private static final String TAG = "GeolocationService";
    private static final String CHANNEL_ID = "optimus_geolocation";
    private static final int NOTIFICATION_ID = 8;
    /**
     * Minimum time between GPS fixes in milliseconds (10000 = 10 s). The distance minimum is
     * passed as 0, so only time limits how often fixes arrive.
     */
    private static final long MIN_TIME_MS = 10000;

    private LocationManager locationManager;
    private NotificationManager notificationManager;
    // Un solo hilo: la configuración se obtiene antes de enviar la primera ubicación
    private final ExecutorService bgTask = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance makes the ongoing tracking notification appear without sound.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any check, so even the early stopSelf paths below have entered the
        // foreground with the "configuring" message.
        startForeground(NOTIFICATION_ID, buildNotification(R.string.message_configure_tech_on_the_way));

        // Sin intent es un reinicio del sistema: se usan los datos guardados
        if (intent != null) {
            PreferenceWrapper.setUrlServer(this, intent.getStringExtra("urlServer"));
            PreferenceWrapper.setOptimusToken(this, intent.getStringExtra("optimusToken"));
            PreferenceWrapper.setResourceId(this, intent.getStringExtra("resourceId"));
            // New credentials invalidate any cached location settings, so a fresh fetch is forced
            // further down.
            PreferenceWrapper.setHasData(this, false);
        }
        final String urlServer = PreferenceWrapper.getUrlServer(this);
        final String optimusToken = PreferenceWrapper.getOptimusToken(this);
        final String resourceId = PreferenceWrapper.getResourceId(this);
        // An unset PreferenceWrapper value reads back as its own key name. For example, after a
        // restart with no stored token, getOptimusToken returns "optimusToken" and the service
        // stops.
        if ("urlServer".equals(urlServer) || "optimusToken".equals(optimusToken) || "resourceId".equals(resourceId)) {
            Logg.error("Información insuficiente para ejecutar el servicio.", "GeolocationService.onStartCommand");
            stopSelf();
            // NOT_STICKY stops the system from restarting a service that cannot run with the
            // stored data.
            return START_NOT_STICKY;
        }

        try {
            // A SecurityException here means the location permission is not granted. Updates are
            // delivered to this service's onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
        } catch (SecurityException e) {
            Logg.error("Sin permiso de ubicación: " + e.getMessage(), "GeolocationService.onStartCommand");
            stopSelf();
            return START_NOT_STICKY;
        }

        // This is true only on a restart with no intent after an earlier fetch succeeded, because
        // a new intent resets it to false above.
        if (PreferenceWrapper.getHasData(this)) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(R.string.message_onload_tech_on_the_way));
        } else {
            bgTask.execute(() -> getLocationSettings(urlServer, optimusToken, resourceId));
        }
        // With STICKY, the system may restart the service with a null intent, which the branch
        // above handles by reading the stored values.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates are removed before the executor shuts down, so no new send is queued into a
        // stopped executor by this service.
        locationManager.removeUpdates(this);
        bgTask.shutdown();
        Logg.info("Servicio de geolocalización detenido.", TAG);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification buildNotification(int message) {
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(message))
                .setOngoing(true)
                .build();
    }

    // Pide a urlServer la URL y la autorización de la API de ubicación para resourceId
    private void getLocationSettings(String urlServer, String optimusToken, String resourceId) {
        try {
            URL url = new URL(urlServer + "/location/settings?resourceId=" + URLEncoder.encode(resourceId, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Optimus-Token", optimusToken);
            JSONObject settings;
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The "\A" delimiter makes the whole response body one token, which is parsed as a
                // single JSON object.
                settings = new JSONObject(scanner.useDelimiter("\\A").next());
            }
            connection.disconnect();
            // Both "toaURL" and "auth" must be present. A missing key throws JSONException, which
            // is caught below and stops the service.
            PreferenceWrapper.setLocationURL(this, settings.getString("toaURL"));
            PreferenceWrapper.setLocationAuth(this, settings.getString("auth"));
            PreferenceWrapper.setHasData(this, true);
            Logg.info("Configuración de ubicación obtenida para " + resourceId, "GeolocationService.bgTask");
            // The notification update is posted to the main thread. The shutdown check there skips
            // it if onDestroy already ran.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Si el servicio ya se detuvo no se vuelve a mostrar la notificación
                if (!bgTask.isShutdown()) {
                    notificationManager.notify(NOTIFICATION_ID, buildNotification(R.string.message_onload_tech_on_the_way));
                }
            });
        } catch (IOException | JSONException e) {
            Logg.error("Error obteniendo la configuración de ubicación: " + e.getMessage(), "GeolocationService.bgTask");
            // Without settings the service cannot send positions, so it stops itself. onDestroy
            // then removes updates and shuts down this executor.
            stopSelf();
        }
    }

    // Envía una ubicación a la API de ubicación con el header Authorization
    private void sendLocation(Location location) {
        // Covers positions that arrive while no settings are stored. Those positions are
        // discarded, not queued.
        if (!PreferenceWrapper.getHasData(this)) {
            Logg.warn("Sin configuración de ubicación, no se envía la posición.", "GeolocationService.bgTask");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("resourceId", PreferenceWrapper.getResourceId(this));
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            // getTime is milliseconds since the epoch. Coordinates and time are sent as JSON
            // numbers.
            json.put("timestamp", location.getTime());

            HttpURLConnection connection = (HttpURLConnection) new URL(PreferenceWrapper.getLocationURL(this)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The Authorization header is the "auth" string exactly as the settings endpoint
            // returned it.
            connection.setRequestProperty("Authorization", PreferenceWrapper.getLocationAuth(this));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // getResponseCode completes the request and reads the status. The status is only
            // logged, and the response body is not read.
            Logg.info("Respuesta al enviar ubicación: " + connection.getResponseCode(), "GeolocationService.bgTask");
            connection.disconnect();
        } catch (IOException | JSONException e) {
            Logg.error("Error enviando ubicación: " + e.getMessage(), "GeolocationService.bgTask");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Network work is kept off the main thread. The single executor sends positions one at a
        // time, in the order they arrived.
        bgTask.execute(() -> sendLocation(location));
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
}
