package com.solberix.optimus.cam;

import android.app.Activity;

public class QRActivity extends Activity {
    public static final String EXTRA_TEXT = "text";
}
