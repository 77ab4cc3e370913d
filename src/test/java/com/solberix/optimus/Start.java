/*
 * Builds the activity under Robolectric and prints its class, title and finishing flag, the URL
 * its WebView loaded, the class behind the JavaScript bridge, and the day's log file with its
 * size. It asserts nothing; the printed lines are the whole result.
 */
package com.solberix.optimus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.solberix.optimus.controllers.log.Logg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app under Robolectric and prints what it shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A phone has its storage mounted, and the day's log goes there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume, so the printed state is
        // that of a running screen.
        Optimus activity = Robolectric.buildActivity(Optimus.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface(Optimus.JS_BRIDGE);
        System.out.println("Running activity: " + activity.getComponentName().getClassName()
                + ", title " + activity.getTitle() + ", finishing " + activity.isFinishing());
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript bridge: window." + Optimus.JS_BRIDGE + " -> " + bridge.getClass().getName());
        // getLastLogFile is called twice, once for the path and once for its length.
        System.out.println("Day's log: " + Logg.getLastLogFile() + ", " + Logg.getLastLogFile().length() + " bytes");
    }
}
