/*
 * Checks the one-shot getLocation under Robolectric: each test asks through a lambda that collects
 * reply maps, feeds fixes via the shadowed LocationManager, and moves the main looper's fake clock
 * with pass to cross the waiting windows and the 5 s timeout. Replies hold string values and a
 * code, "00000" when a fix is answered and "A0004" on timeout. The tests cover a single reply, the
 * debug trace, each mode's acceptance, the fallback to a cached fix, and rejected accuracies.
 */
package com.example.flutter_z_location;

import static com.example.flutter_z_location.HostExample.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GpsListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final FlutterZLocationPlugin plugin = new FlutterZLocationPlugin(context);
    private final List<Map<?, ?>> replies = new ArrayList<>();

    /**
     * A lambda works here because q_2 declares only success.
     */
    private void getLocation(int accuracyMode) {
        plugin.getLocation(reply -> replies.add((Map<?, ?>) reply), accuracyMode);
    }

    private void deliver(float accuracy) {
        // Unlike the stream test's deliver, this does not advance the clock, so the fix lands at
        // the current fake time.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, accuracy));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Location aged(Location location, long ageMs) {
        location.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() - ageMs * 1_000_000L);
        return location;
    }

    @Test
    public void oneFixAnswersItsCoordinatesOnce() {
        getLocation(1);
        deliver(8f);
        pass(6000);

        assertEquals(1, replies.size());
        assertEquals("00000", replies.get(0).get("code"));
        assertEquals("31.23", replies.get(0).get("latitude"));
        assertEquals("121.47", replies.get(0).get("longitude"));
        assertEquals("gps", replies.get(0).get("provider"));
    }

    @Test
    public void debugProviderTraceLogsOneLinePerFix() {
        // The flag is static, so it is reset in finally to keep later tests in the same JVM from
        // logging.
        GpsListener.DEBUG_PROVIDER_TRACE = true;
        try {
            getLocation(1);
            deliver(50f);
            deliver(8f);
        } finally {
            GpsListener.DEBUG_PROVIDER_TRACE = false;
        }

        List<String> traces = new ArrayList<>();
        ShadowLog.getLogsForTag("GpsListener").forEach(log -> traces.add(log.msg));
        // Two fixes give one trace line, written when the answer is chosen. Its rejected map lists
        // the earlier 50 m gps fix.
        assertEquals(1, traces.size());
        assertTrue(traces.get(0), traces.get(0).startsWith("provider-trace outcome=00000 chosen=gps"));
        assertTrue(traces.get(0), traces.get(0).contains("rejected={gps="));
    }

    @Test
    public void modeOneWaitsTwoSecondsForTwentyMetresWhileModeTwoTakesOneHundred() {
        getLocation(1);
        // The request is made at 0 ms and the 50 m fix arrives at 500 ms. Mode 1 does not answer
        // at once, and the reply appears by 2000 ms after the request.
        pass(500);
        deliver(50f);
        assertTrue(replies.isEmpty());
        pass(1500);
        assertEquals(1, replies.size());
        assertEquals("50.0", replies.get(0).get("accuracy"));

        // The 50 m fix goes stale in the cache before mode 2 asks.
        pass(6000);
        // In mode 2 the same 50 m fix is answered as soon as it is delivered.
        getLocation(2);
        deliver(50f);
        assertEquals(2, replies.size());
        assertEquals("00000", replies.get(1).get("code"));
    }

    @Test
    public void timeoutAnswersACachedFixOnlyUnderTwoMinutesOld() {
        // Moving 200 s ahead first keeps the fixes backdated by 150 s and 60 s at non-negative
        // elapsed times.
        pass(200_000);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                aged(fix(LocationManager.NETWORK_PROVIDER, 1, 2, 30f), 150_000));
        // The 150 s old cached network fix is not used, so the timeout answers A0004.
        getLocation(1);
        pass(5000);
        assertEquals("A0004", replies.get(0).get("code"));
        assertEquals("定位超时", replies.get(0).get("message"));

        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                aged(fix(LocationManager.NETWORK_PROVIDER, 1, 2, 30f), 60_000));
        getLocation(1);
        // No reply by 4900 ms, then one by 5000 ms: the 60 s old cache is answered only at the
        // timeout.
        pass(4900);
        assertEquals(1, replies.size());
        pass(100);
        assertEquals("00000", replies.get(1).get("code"));
        assertEquals("network", replies.get(1).get("provider"));
    }

    @Test
    public void fixOverOneHundredMetresOrWithNegativeAccuracyIsNeverUsed() {
        getLocation(1);
        // After 2500 ms, a 150 m fix and a -1 m fix arrive. Neither is used, so the 5000 ms
        // timeout answers A0004.
        pass(2500);
        deliver(150f);
        deliver(-1f);
        pass(2500);

        assertEquals(1, replies.size());
        assertEquals("A0004", replies.get(0).get("code"));
    }
}
