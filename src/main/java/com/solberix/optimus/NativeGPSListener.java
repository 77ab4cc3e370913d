package com.solberix.optimus;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.solberix.optimus.controllers.log.Logg;

//Listener de eventos de GPS: captura la primera locación recibida y la informa al activity
public class NativeGPSListener implements LocationListener {
    private Optimus activity;

    private double latitude;
    private double longitude;
    /**
     * Once set, this stays true for the life of this listener, so every later fix is ignored. A
     * new listener is needed to capture again.
     */
    private boolean locationCaptured = false; // Controla si ya se capturó la locación

    public NativeGPSListener(Optimus a){
        activity = a;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Verificar si ya se capturó la locación
        if (!locationCaptured) {
            // Obtener latitud y longitud de la ubicación
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Logg.debug("GPS: latitude=" + latitude + " y longitude=" + longitude, "Optimus");

            // The flag is set before the activity is notified, so updateLocation is called at most
            // once per listener.
            locationCaptured = true;

            // Llamar al método updateLocation con la ubicación
            activity.updateLocation(location);
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
}
