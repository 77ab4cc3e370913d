/*
 * Runs GeolocationService against a local NanoHTTPD server that records each request as one line
 * in hits. The bridge starts the service for a resource id, the service fetches its settings from
 * the server URL, and each simulated GPS fix is posted to the toaURL from that reply. Stored
 * preferences let a restart with a null intent resume without the settings request; without them
 * the service stops itself.
 */
package com.solberix.optimus;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import fi.iki.elonen.NanoHTTPD;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GeolocationServiceTest {
    private final BlockingQueue<String> hits = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private JSInterface js;
    /**
     * Port 0 makes the server take a free port; url() reads it after start.
     */
    private final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession s) {
            Map<String, String> body = new HashMap<>();
            // parseBody puts a POST body under "postData"; failures are ignored, so the request is
            // still recorded, with a null body.
            try { s.parseBody(body); } catch (Exception e) { }
            Map<String, String> h = s.getHeaders();
            // Line format: method, path, resourceId query parameter, optimus-token header,
            // authorization header, body; missing parts print as null.
            hits.add(s.getMethod() + " " + s.getUri() + " " + s.getParms().get("resourceId") + " "
                    + h.get("optimus-token") + " " + h.get("authorization") + " " + body.get("postData"));
            // Every request gets this same reply, so the settings fetch points the posts back at
            // /loc on this server with auth "Bearer k".
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                    "{\"toaURL\":\"" + url() + "/loc\",\"auth\":\"Bearer k\"}");
        }
    };

    private String url() { return "http://127.0.0.1:" + server.getListeningPort(); }

    @Before
    public void setUp() throws Exception {
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Optimus a = Robolectric.buildActivity(Optimus.class).setup().get();
        PreferenceWrapper.setUrlServer(a, url());
        js = (JSInterface) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface(Optimus.JS_BRIDGE);
        js.setOptimusToken("tok");
    }

    @After
    public void tearDown() { server.stop(); }

    private ServiceController<GeolocationService> start() {
        // 1 means the bridge accepted the id; the service is then built from the intent the app
        // started, not launched by it.
        assertEquals(1, js.startServiceWhereIsMyTech("T1"));
        return Robolectric.buildService(GeolocationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private LocationManager lm() { return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); }

    private void fix(int t) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(t + .5);
        l.setLongitude(-t);
        // For t = 1 the fix is at 1.5, -1, with time 60000 ms and an elapsed time of 60 s in
        // nanoseconds.
        l.setTime(t * 60000L);
        l.setElapsedRealtimeNanos(t * 60000000000L);
        shadowOf(lm()).simulateLocation(l);
        // Idling the main looper delivers the fix to the listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String post(String id, String auth, int t) {
        // Expected post line: resourceId and the token are not in the query or headers (null),
        // auth comes from the settings, and the fix is the JSON body; t = 1 gives latitude 1.5,
        // longitude -1 and timestamp 60000.
        return "POST /loc null null " + auth + " {\"resourceId\":\"" + id + "\",\"latitude\":" + (t + .5)
                + ",\"longitude\":" + -t + ",\"timestamp\":" + t * 60000 + "}";
    }

    private String text() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void startRunsInForeground() {
        GeolocationService s = start().get();
        assertEquals("T1", PreferenceWrapper.getResourceId(app));
        assertEquals(app.getString(R.string.message_configure_tech_on_the_way),
                shadowOf(s).getLastForegroundNotification().extras.getCharSequence("android.text").toString());
    }

    @Test
    public void fetchesSettingsAndSendsFixes() throws Exception {
        start();
        // The settings request goes first, with the resource id as a parameter and the token from
        // setUp as a header.
        assertEquals("GET /location/settings T1 tok null null", hits.poll(5, SECONDS));
        fix(1);
        fix(2);
        assertEquals(post("T1", "Bearer k", 1), hits.poll(5, SECONDS));
        assertEquals(post("T1", "Bearer k", 2), hits.poll(5, SECONDS));
        // The idle delivers the notification update that follows the fixes before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_onload_tech_on_the_way), text());
    }

    @Test
    public void emptyAccountFails() {
        assertEquals(0, js.startServiceWhereIsMyTech(""));
        // An empty id is refused with 0, and no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsLocationUpdates() {
        ServiceController<GeolocationService> c = start();
        assertFalse(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
        js.stopServiceWhereIsMyTech();
        assertEquals(GeolocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping only asks for the stop; the listeners go once the service is destroyed.
        c.destroy();
        assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void restartReusesStoredSettings() throws Exception {
        PreferenceWrapper.setResourceId(app, "T2");
        PreferenceWrapper.setLocationURL(app, url() + "/loc");
        PreferenceWrapper.setLocationAuth(app, "a");
        PreferenceWrapper.setHasData(app, true);
        // A null intent, as the system passes on a restart, makes the service use the stored id,
        // URL and auth.
        Robolectric.buildService(GeolocationService.class).create().get().onStartCommand(null, 0, 1);
        fix(1);
        // The first hit is the post with the stored auth "a", so no settings request was made.
        assertEquals(post("T2", "a", 1), hits.poll(5, SECONDS));
    }

    @Test
    public void restartWithoutDataStops() {
        GeolocationService s = Robolectric.buildService(GeolocationService.class).create().get();
        // Without stored data, a restart ends with the service stopping itself.
        s.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
