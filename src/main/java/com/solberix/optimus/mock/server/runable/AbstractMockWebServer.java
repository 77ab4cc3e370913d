/*
 * Serves files over HTTP from a source each subclass supplies through getInputStream, under a
 * per-instance path prefix. For each request, serve maps the URI to prefix plus path, rejects any
 * .. segment, returns content that parses as a JSON object as application/json, and streams
 * anything else with a MIME type from its extension. Responses on ZAPI_PORT also get CORS headers.
 */
package com.solberix.optimus.mock.server.runable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AbstractMockWebServer extends NanoHTTPD {

    public static final String MIME_TEXT_HTML = "text/html";
    public static final String MIME_APPLICATION_JSON = "application/json";
    protected static final int ZM_PORT = 8050;
    protected static final String ZM_PREFIX = "www/";
    protected static final int TOA_PORT = 8060;
    protected static final String TOA_PREFIX = "";
    protected static final int ZAPI_PORT = 8040;
    protected static final String ZAPI_PREFIX = "documentation/zenit-api-response/";
    static final String ASSET_PATH = System.getProperty("user.dir") + "\\..\\assets\\";
    protected final String prefix;
    public static Gson gson = new Gson();

    public AbstractMockWebServer(int port, String prefix) throws IOException {
        super(port);
        this.prefix = prefix;
        // Starts NanoHTTPD with a 1000 ms socket read timeout and non-daemon threads, so
        // constructing an instance begins serving on the port.
        start(1000, false);
    }

    /**
     * Reads all lines and rejoins them with "\n", so CRLF endings become LF and a trailing newline
     * is dropped: "a\r\nb\n" yields "a\nb". It closes the stream it was given.
     */
    public static String convertStreamToString(InputStream stream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        BufferedReader rd = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        boolean firstLine = true;
        while ((line = rd.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        rd.close();
        inputStreamReader.close();
        stream.close();
        return sb.toString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        String uri = session.getUri();
        InputStream inputStream;
        // The leading slash is cut, so with prefix "www/" a request for "/js/app.js" reads
        // "www/js/app.js".
        String fileName = prefix + uri.substring(1);
        String responseString;
        String mimeType;

        if (Method.OPTIONS == session.getMethod()) {
            // Preflight requests get an empty 200 body without touching any file.
            response = newFixedLengthResponse("");
        } else {
            try {
                if (hasParentSegment(uri)) {
                    throw new IOException("Invalid asset path: " + uri);
                }
                try {
                    inputStream = getInputStream(fileName);
                    responseString = convertStreamToString(inputStream);
                    // Only used to check whether the content is valid JSON
                    gson.fromJson(responseString, JsonObject.class);
                    response = newFixedLengthResponse(Response.Status.OK, MIME_APPLICATION_JSON, responseString);
                } catch (JsonSyntaxException ex) {
                    mimeType = uri.indexOf('.') == -1 ? MIME_TEXT_HTML : getMimeTypeForFile(fileName);
                    // The first stream was consumed and closed by convertStreamToString, so the
                    // file is opened again for the chunked body. A URI without a dot, such as
                    // "/docs", is served as text/html.
                    response = newChunkedResponse(Response.Status.OK, mimeType, getInputStream(fileName));
                }
            } catch (IOException ex) {
                responseString = "Error in loading asset\n" + ex.getMessage();
                // Missing files, .. segments and read failures all end here as a 500 with the
                // message in the body.
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_TEXT_HTML,
                        responseString);
            }
        }

        // CORS headers are added only on ZAPI_PORT, and they also apply to OPTIONS and error
        // responses. Browsers refuse "*" with credentials, so a request's own origin is echoed.
        if (ZAPI_PORT == getListeningPort()) {
            String origin = session.getHeaders().get("origin");
            response.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
            response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, PUT, DELETE");
            response.addHeader("Access-Control-Allow-Headers",
                    "Optimus-Token, Origin, Content-Type, Accept, Authorization, Core");
            response.addHeader("Access-Control-Allow-Credentials", "true");
        }
        return response;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both slash and backslash, so "/a/../b" and "/a\..\b" are rejected, while a
        // name like "a..b" is one segment and allowed.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the resource for a prefixed name; an IOException from it becomes a 500 response in
     * serve.
     */
    protected abstract InputStream getInputStream(String fileName) throws IOException;
}
