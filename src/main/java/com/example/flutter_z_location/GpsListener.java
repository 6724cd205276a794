/*
 * Obtains one location fix and hands it as a string map to result.success, all within five
 * seconds. handleGps starts the run: it arms a timeout, tries the newest cached fix from any
 * provider, and otherwise registers this listener for live updates on the main looper. Each fix is
 * judged on age and on an accuracy bound chosen by accuracyMode. A fresh but too coarse fix is
 * taken once two seconds have passed, and a fix up to two minutes old is kept for the timeout.
 * finish is the single exit: it sets finished, cancels the timers, unregisters updates and
 * delivers the map, so later callbacks do nothing.
 */
package com.example.flutter_z_location;

import a4.q_2;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class GpsListener implements LocationListener {

    /**
     * When true, trackIncoming counts fixes per provider and finish logs a summary; otherwise the
     * maps below stay empty. It is static, so it applies to every instance.
     */
    public static boolean DEBUG_PROVIDER_TRACE = false;
    private static final String TAG = "GpsListener";
    /**
     * Hard limit for the whole request, counted from handleGps; onTimeout then uses the cached
     * fallback or reports failure.
     */
    private static final long LOCATION_TIMEOUT_MS = 5000;
    /**
     * isUsable measures age on the elapsed-realtime clock, so wall-clock changes do not affect
     * these limits.
     */
    private static final long FRESH_LOCATION_MAX_AGE_MS = 5000;
    private static final long LAST_KNOWN_MAX_AGE_MS = 2 * 60 * 1000;
    /**
     * Once this much time has passed since handleGps, a fresh fix that misses the accuracy bound
     * is accepted instead of waiting for a better one.
     */
    private static final long PREFERRED_ACCURACY_WAIT_MS = 2000;
    private static final float MAX_ACCURACY = 20f;
    private static final float MAX_ACCURACY_COARSE = 100f;
    /**
     * A negative radius or one above this is never usable, in any mode; since the coarse bound
     * equals it, in mode 2 every usable fresh fix is acceptable.
     */
    private static final float INVALID_ACCURACY = 100f;
    /**
     * Tolerance in degrees for latitude and longitude in isSameFix.
     */
    private static final double SAME_POSITION_EPS = 1e-07;

    private final q_2 result;
    private final LocationManager locationManager;
    private final int accuracyMode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private boolean finished = false;
    /**
     * best is the fix last passed to finishSuccess; fallback is the newest fix up to two minutes
     * old; liveFallback is the latest fresh but inaccurate live fix.
     */
    private Location best;
    private Location fallback;
    private Location liveFallback;
    private final Map<String, Integer> seenByProvider = new HashMap<>();
    private final Map<String, Integer> rejectedByProvider = new HashMap<>();
    private final Map<String, Float> bestAccuracyByProvider = new HashMap<>();
    private String chosenProvider;

    public GpsListener(@NonNull q_2 result, @NonNull LocationManager locationManager) {
        this(result, locationManager, 1);
    }

    public GpsListener(@NonNull q_2 result, @NonNull LocationManager locationManager, int accuracyMode) {
        this.result = result;
        this.locationManager = locationManager;
        // Any value other than 2 becomes 1; for example 0 or 3 selects the 20 m bound and GPS
        // registration.
        this.accuracyMode = accuracyMode == 2 ? 2 : 1;
    }

    public void handleGps() {
        // Reference point for the two-second wait in onLocationChanged and for the trace's elapsed
        // time.
        startedAt = SystemClock.elapsedRealtime();
        // Armed first so the request always ends; finish removes it if a result arrives sooner.
        handler.postDelayed(this::onTimeout, LOCATION_TIMEOUT_MS);

        Location lastKnown = findLastKnownLocation();
        // A cached fix no older than five seconds and within the bound ends the request before any
        // listener is registered.
        if (isAcceptable(lastKnown)) {
            finishSuccess(lastKnown);
            return;
        }
        // A rejected cached fix can still serve the timeout if it is under two minutes old.
        considerFallback(lastKnown);
        // Fires at two seconds and does nothing unless a fresh live fix has been stored by then.
        handler.postDelayed(this::useLiveFallback, PREFERRED_ACCURACY_WAIT_MS);

        registerAllProviders();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Updates already queued on the looper can still arrive after finish has unregistered the
        // listener.
        if (finished) {
            return;
        }
        trackIncoming(location);

        if (isAcceptable(location)) {
            finishSuccess(location);
            return;
        }

        // Example: in mode 1 a fix with 50 m accuracy is usable but not acceptable; arriving at
        // 1.2 s it is stored for useLiveFallback, arriving at 2.5 s it ends the request at once.
        if (isUsable(location, FRESH_LOCATION_MAX_AGE_MS)) {
            liveFallback = location;
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            if (elapsed >= PREFERRED_ACCURACY_WAIT_MS) {
                finishSuccess(location);
            }
        }
        considerFallback(location);
    }

    private void onTimeout() {
        // The fallback's age is checked again here, since a cached fix may have aged since
        // handleGps stored it.
        if (isUsable(fallback, LAST_KNOWN_MAX_AGE_MS)) {
            finishSuccess(fallback);
            return;
        }
        finishFailure("A0004", "定位超时");
    }

    private void useLiveFallback() {
        if (!finished && isUsable(liveFallback, FRESH_LOCATION_MAX_AGE_MS)) {
            finishSuccess(liveFallback);
        }
    }

    /**
     * Mode 2 leaves out the GPS provider; the fused provider exists only from Android 12 (API 31).
     */
    private void registerAllProviders() {
        if (accuracyMode == 1) {
            registerProvider(LocationManager.GPS_PROVIDER);
            registerProvider(LocationManager.NETWORK_PROVIDER);
            registerProvider(LocationManager.PASSIVE_PROVIDER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerProvider(LocationManager.FUSED_PROVIDER);
            }
        } else {
            registerProvider(LocationManager.NETWORK_PROVIDER);
            registerProvider(LocationManager.PASSIVE_PROVIDER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerProvider(LocationManager.FUSED_PROVIDER);
            }
        }
    }

    private void registerProvider(@NonNull String provider) {
        try {
            // Disabled providers are skipped. A failure to register, such as a missing permission,
            // is logged, and the remaining providers are still tried.
            if (!locationManager.isProviderEnabled(provider)) {
                return;
            }
            // A zero interval and zero distance ask for every update the provider produces.
            locationManager.requestLocationUpdates(
                    provider,
                    0L,
                    0f,
                    this,
                    Looper.getMainLooper()
            );
        } catch (Exception e) {
            Log.w(TAG, "register " + provider + " failed", e);
        }
    }

    private boolean isAcceptable(Location location) {
        if (!isUsable(location, FRESH_LOCATION_MAX_AGE_MS)) {
            return false;
        }
        if (accuracyOf(location) > maxAccuracyForMode()) {
            return false;
        }
        // Rejects a fix whose timestamp and position match best.
        return best == null || !isSameFix(best, location);
    }

    private void considerFallback(Location location) {
        if (!isUsable(location, LAST_KNOWN_MAX_AGE_MS)) {
            return;
        }
        if (fallback == null) {
            fallback = location;
            return;
        }
        // Keeps the newer fix by monotonic timestamp; on a tie the existing one stays.
        if (location.getElapsedRealtimeNanos() > fallback.getElapsedRealtimeNanos()) {
            fallback = location;
        }
    }

    private boolean isSameFix(@NonNull Location first, @NonNull Location second) {
        return first.getElapsedRealtimeNanos() == second.getElapsedRealtimeNanos()
                && Math.abs(first.getLatitude() - second.getLatitude()) < SAME_POSITION_EPS
                && Math.abs(first.getLongitude() - second.getLongitude()) < SAME_POSITION_EPS;
    }

    private boolean isUsable(Location location, long maxAgeMs) {
        if (location == null) {
            return false;
        }
        float accuracy = accuracyOf(location);
        // Missing accuracy reads as Float.MAX_VALUE through accuracyOf, so it fails here too.
        if (accuracy < 0f || accuracy > INVALID_ACCURACY) {
            return false;
        }
        // Nanoseconds become milliseconds. For example, a fix stamped 10_000_000_000 ns read at 12
        // 000 ms is 2 000 ms old. A fix stamped ahead of the clock gets a negative age and is
        // rejected.
        long ageMs = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1_000_000L;
        return ageMs >= 0 && ageMs <= maxAgeMs;
    }

    @Nullable
    private Location findLastKnownLocation() {
        Location bestLocation = null;
        List<String> providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.PASSIVE_PROVIDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            providers.add(LocationManager.FUSED_PROVIDER);
        }

        // Picks the newest cached fix regardless of accuracy, leaving freshness and accuracy to
        // isAcceptable; a provider that throws is skipped.
        for (String provider : providers) {
            try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate == null) {
                    continue;
                }
                if (bestLocation == null
                        || candidate.getElapsedRealtimeNanos() > bestLocation.getElapsedRealtimeNanos()) {
                    bestLocation = candidate;
                }
            } catch (Exception ignored) {
            }
        }
        return bestLocation;
    }

    private float accuracyOf(@Nullable Location location) {
        if (location == null) {
            // Unknown accuracy counts as the worst possible, so it fails every bound.
            return Float.MAX_VALUE;
        }
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }

    private float maxAccuracyForMode() {
        return accuracyMode == 2 ? MAX_ACCURACY_COARSE : MAX_ACCURACY;
    }

    private void trackIncoming(@Nullable Location location) {
        if (!DEBUG_PROVIDER_TRACE || location == null) {
            return;
        }
        String provider = location.getProvider() == null ? "unknown" : location.getProvider();
        float accuracy = accuracyOf(location);
        seenByProvider.put(provider, seenByProvider.get(provider) == null ? 1 : seenByProvider.get(provider) + 1);
        Float prevBest = bestAccuracyByProvider.get(provider);
        if (prevBest == null || accuracy < prevBest) {
            bestAccuracyByProvider.put(provider, accuracy);
        }
        // Counts fixes that pass the validity range but miss the current mode's bound.
        if (accuracy >= 0f && accuracy <= INVALID_ACCURACY && accuracy > maxAccuracyForMode()) {
            Integer rejected = rejectedByProvider.get(provider);
            rejectedByProvider.put(provider, rejected == null ? 1 : rejected + 1);
        }
    }

    private void logProviderTrace(@NonNull String outcome) {
        if (!DEBUG_PROVIDER_TRACE) {
            return;
        }
        Log.i(TAG, "provider-trace outcome=" + outcome
                + " chosen=" + (chosenProvider == null ? "none" : chosenProvider)
                + " seen=" + seenByProvider
                + " rejected=" + rejectedByProvider
                + " bestAcc=" + bestAccuracyByProvider
                + " maxAccuracy=" + maxAccuracyForMode()
                + " elapsed=" + (SystemClock.elapsedRealtime() - startedAt) + "ms");
    }

    private void finishSuccess(@NonNull Location location) {
        // Recorded for the duplicate check in isAcceptable and for the trace.
        best = location;
        chosenProvider = location.getProvider();
        Map<String, String> map = new HashMap<>();
        map.put("code", "00000");
        map.put("message", "获取成功");
        map.put("latitude", String.valueOf(location.getLatitude()));
        map.put("longitude", String.valueOf(location.getLongitude()));
        map.put("accuracy", String.valueOf(accuracyOf(location)));
        map.put("provider", location.getProvider() == null ? "unknown" : location.getProvider());
        // time is wall-clock milliseconds; elapsedRealtimeNanos is the monotonic stamp that ages
        // are measured on.
        map.put("time", String.valueOf(location.getTime()));
        map.put("elapsedRealtimeNanos", String.valueOf(location.getElapsedRealtimeNanos()));
        finish(map);
    }

    private void finishFailure(@NonNull String code, @NonNull String message) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        finish(map);
    }

    private void finish(@NonNull Map<String, String> map) {
        if (finished) {
            return;
        }
        // Set before delivering, so later timers and updates return early and result.success runs
        // at most once.
        finished = true;
        logProviderTrace(String.valueOf(map.get("code")));
        // The null token removes both timers that handleGps posted.
        handler.removeCallbacksAndMessages(null);
        try {
            locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        result.success(map);
    }
}
