package com.solberix.optimus;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what it shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Optimus activity = Robolectric.buildActivity(Optimus.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface(Optimus.JS_BRIDGE);
        System.out.println("Running activity: " + activity.getComponentName().getClassName()
                + ", title " + activity.getTitle() + ", finishing " + activity.isFinishing());
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("JavaScript bridge: window." + Optimus.JS_BRIDGE + " -> " + bridge.getClass().getName());
    }
}
