/*
 * The class the Flutter host calls. It gets the LocationManager from the Context it is built with
 * and sets the listeners going: getLocation answers one fix through a new GpsListener,
 * startLocation replaces any running stream with a new ContinuousGpsListener, and stopLocation
 * ends the stream.
 */
package com.example.flutter_z_location;

import a4.g_2;
import a4.q_2;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

public class FlutterZLocationPlugin {

    private final LocationManager locationManager;
    private ContinuousGpsListener continuousListener;

    public FlutterZLocationPlugin(@NonNull Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(@NonNull q_2 result, int accuracyMode) {
        new GpsListener(result, locationManager, accuracyMode).handleGps();
    }

    public void startLocation(@NonNull g_2 sink, int accuracyMode, long intervalMs,
                              double distanceFilterMeters) {
        stopLocation();
        continuousListener = new ContinuousGpsListener(
                sink, locationManager, accuracyMode, intervalMs, distanceFilterMeters);
        continuousListener.start();
    }

    public void stopLocation() {
        if (continuousListener != null) {
            continuousListener.stop();
            continuousListener = null;
        }
    }
}
