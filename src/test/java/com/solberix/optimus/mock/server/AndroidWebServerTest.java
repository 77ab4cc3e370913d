/*
 * startServer on the bridge opens three local HTTP servers on ports 8040, 8050 and 8060, each
 * serving a different asset root. The tests fetch paths with HttpURLConnection and check status
 * codes, content types, bodies and CORS headers. Each test first builds a new activity and starts
 * the servers in startServer().
 */
package com.solberix.optimus.mock.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solberix.optimus.JSInterface;
import com.solberix.optimus.Optimus;
import com.solberix.optimus.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebServerTest {
    private JSInterface bridge;

    @Before
    public void startServer() throws Exception {
        Optimus a = Robolectric.buildActivity(Optimus.class).setup().get();
        bridge = (JSInterface) shadowOf((WebView) a.findViewById(R.id.webView))
                .getJavascriptInterface(Optimus.JS_BRIDGE);
        bridge.startServer();
    }

    private static HttpURLConnection get(String portPath) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + portPath).openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // are read from the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void startsTheThreeServers() throws Exception {
        // A second start, with the ports already bound, must not throw, and the servers still
        // answer.
        bridge.startServer(); // puertos ya tomados: no falla
        assertEquals(200, get("8050/index.html").getResponseCode()); // www/
        assertEquals(200, get("8060/www/index.html").getResponseCode()); // ""
        assertEquals(500, get("8040/mt.json").getResponseCode()); // documentation/zenit-api-response/
    }

    @Test
    public void servesEachBranch() throws Exception {
        // 8060 serves mt.json as application/json with body {} and no CORS header.
        HttpURLConnection c = get("8060/mt.json");
        assertEquals("application/json", c.getContentType());
        assertEquals("{}", body(c));
        assertNull(c.getHeaderField("Access-Control-Allow-Origin"));
        c = get("8050/index.html");
        assertEquals("text/html", c.getContentType());
        assertTrue(body(c).contains("function nativeCallback(json)"));
        // On 8050 and 8060, a missing file and a path with .. both give 500 with an "Error in
        // loading asset" body and no CORS header.
        for (String p : new String[]{"8050/nada.html", "8060/www/../mt.json"}) {
            c = get(p);
            assertEquals(500, c.getResponseCode());
            assertTrue(body(c).startsWith("Error in loading asset"));
            assertNull(c.getHeaderField("Access-Control-Allow-Origin"));
        }
        // Errors from 8040 still carry CORS: without an Origin header the allowed origin is * and
        // credentials are true.
        c = get("8040/nada.json");
        assertEquals(500, c.getResponseCode());
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("true", c.getHeaderField("Access-Control-Allow-Credentials"));
        c = get("8040/nada.json");
        // The Origin header is set before getHeaderField sends the request, and 8040 echoes it
        // back as the allowed origin.
        c.setRequestProperty("Origin", "http://127.0.0.1:8050"); // la pagina del mock en 8050
        assertEquals("http://127.0.0.1:8050", c.getHeaderField("Access-Control-Allow-Origin"));
    }
}
