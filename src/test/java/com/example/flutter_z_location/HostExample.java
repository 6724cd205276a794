/*
 * The Flutter host's part, run as an example: main takes fixes as "provider,latitude,longitude,accuracy"
 * and runs itself under Robolectric. It switches gps and network on, asks the plug-in for one fix while
 * feeding the fixes one second apart and lets the 5 s limit pass, then starts a stream, feeds the same
 * fixes and stops it. Run by exec:java (see README); surefire leaves it alone.
 */
package com.example.flutter_z_location;

import static org.robolectric.Shadows.shadowOf;

import a4.h_2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String FIXES_PROPERTY = "hostExample.fixes";
    private static final long WALL_CLOCK_AT_START = System.currentTimeMillis();

    public static void main(String[] args) {
        System.setProperty(FIXES_PROPERTY, String.join(" ", args));
        Result run = JUnitCore.runClasses(HostExample.class);
        run.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric leaves a non-daemon thread behind, so the example ends the JVM itself.
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    /** A fix taken now, with its wall-clock time moving on with the elapsed clock. */
    static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(WALL_CLOCK_AT_START + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String[] fixes = System.getProperty(FIXES_PROPERTY, "").trim().split("\\s+");
        FlutterZLocationPlugin plugin = new FlutterZLocationPlugin(context);

        plugin.getLocation(reply -> System.out.println("reply " + reply), 1);
        feed(lm, fixes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        plugin.startLocation(new h_2(), 1, 1000, 0);
        feed(lm, fixes);
        plugin.stopLocation();
    }

    private static void feed(LocationManager lm, String[] fixes) {
        for (String line : fixes) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(",");
            shadowOf(lm).simulateLocation(fix(parts[0], Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Float.parseFloat(parts[3])));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
