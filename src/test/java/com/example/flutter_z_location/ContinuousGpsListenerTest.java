/*
 * Drives the plug-in's stream under Robolectric: each test starts a stream with the collecting
 * sink, feeds simulated fixes through the shadowed LocationManager and runs the main looper so
 * callbacks fire, then checks the recorded event maps or error codes. JUnit builds a new instance
 * for each test, so the plugin, events and errors never carry over between tests. The tests cover
 * the 100 m cutoff, gating coarse fixes after a GPS-level one, the all-providers-off error, a
 * throwing sink and the age flag.
 */
package com.example.flutter_z_location;

import static com.example.flutter_z_location.HostExample.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a4.h_2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContinuousGpsListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final FlutterZLocationPlugin plugin = new FlutterZLocationPlugin(context);
    private final List<Map<?, ?>> events = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Records each event map and each error code. The cast means an event that is not a Map fails
     * the test with a ClassCastException.
     */
    private final h_2 sink = new h_2() {
        @Override
        public void b(Object event) {
            events.add((Map<?, ?>) event);
        }

        @Override
        public void a(String code, String message) {
            errors.add(code);
        }
    };

    /**
     * Feeds a fix taken ageMs ago, a second after the last, so every registration's 1000 ms
     * interval has passed.
     */
    private void deliver(String provider, double latitude, float accuracy, long ageMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = fix(provider, latitude, 121.47, accuracy);
        // Backdates only the elapsed-realtime stamp, by ageMs converted to nanoseconds; for
        // example, 3000 ms becomes 3_000_000_000 ns earlier.
        location.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() - ageMs * 1_000_000L);
        shadowOf(lm).simulateLocation(location);
        // Runs the queued listener callbacks, so any event is recorded before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(double latitude, float accuracy) {
        deliver(LocationManager.GPS_PROVIDER, latitude, accuracy, 0);
    }

    @Test
    public void streamSendsEachAcceptedFixUntilStopped() {
        plugin.startLocation(sink, 1, 1000, 0);
        deliver(31.23, 8f);
        assertTrue(events.size() > 0);
        assertEquals(31.23, events.get(0).get("latitude"));
        assertEquals(8f, events.get(0).get("accuracy"));

        // The count is taken before stopping, so any event from the later fix would show up as a
        // difference.
        int sent = events.size();
        plugin.stopLocation();
        deliver(31.24, 8f);
        assertEquals(sent, events.size());
    }

    @Test
    public void fixWorseThanOneHundredMetresIsDropped() {
        plugin.startLocation(sink, 1, 1000, 0);
        // 150 m is dropped and exactly 100 m is kept, so the limit includes 100.
        deliver(1, 150f);
        assertTrue(events.isEmpty());
        deliver(2, 100f);
        assertEquals(2.0, events.get(0).get("latitude"));
    }

    @Test
    public void coarseFixIsGatedForTenSecondsAfterAGpsLevelFix() {
        // The network provider is switched on so the stream also receives network fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        plugin.startLocation(sink, 1, 1000, 0);
        // The GPS fix lands at t=1 s. Clearing the events leaves only what comes after it.
        deliver(1, 15f);
        events.clear();

        // The 9 s idle plus the 1 s inside deliver puts this network fix 10 s after the GPS fix,
        // and it is expected to be dropped. The next one, 11 s after, is expected to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        deliver(LocationManager.NETWORK_PROVIDER, 2, 25f, 0);
        assertTrue(events.isEmpty());

        deliver(LocationManager.NETWORK_PROVIDER, 3, 25f, 0);
        assertEquals("network", events.get(0).get("provider"));
    }

    @Test
    public void everyProviderOffReportsA0005() {
        // With every provider the shadow knows switched off, the error is expected during
        // startLocation itself, with no looper idle.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        plugin.startLocation(sink, 1, 1000, 0);
        assertEquals(List.of("A0005"), errors);
    }

    @Test
    public void throwingSinkDoesNotStopLaterFixes() {
        // This sink forwards each event and then throws. The second fix must still arrive, so an
        // exception from the sink must not end the stream.
        plugin.startLocation(new h_2() {
            @Override
            public void b(Object event) {
                sink.b(event);
                throw new IllegalStateException("sink closed");
            }
        }, 1, 1000, 0);
        deliver(1, 8f);
        deliver(2, 8f);
        assertEquals(2.0, events.get(events.size() - 1).get("latitude"));
    }

    @Test
    public void fixOlderThanTwoSecondsIsFlaggedFromCache() {
        plugin.startLocation(sink, 2, 1000, 0);
        deliver(1, 8f);
        // The shadow passes over a fix stamped before the last one it delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling 3 s and then 1 s inside deliver keeps fake time moving, while the fix is stamped
        // 3000 ms in the past. That is over the 2 s limit, so it is expected flagged true while
        // the fresh first fix is flagged false.
        deliver(LocationManager.GPS_PROVIDER, 2, 8f, 3000);
        assertEquals(false, events.get(0).get("isFromCache"));
        assertEquals(2.0, events.get(events.size() - 1).get("latitude"));
        assertEquals(true, events.get(events.size() - 1).get("isFromCache"));
    }
}
