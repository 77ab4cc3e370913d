package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Optimus a = Robolectric.buildActivity(Optimus.class).setup().get();
        WebView w = a.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        System.out.println(shadowOf(w).getJavascriptInterface("Android"));
    }
}
