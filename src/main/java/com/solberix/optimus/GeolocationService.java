package com.solberix.optimus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GeolocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
