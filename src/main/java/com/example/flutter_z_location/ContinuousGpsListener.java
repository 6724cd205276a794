/*
 * Registers this object as a location listener on several platform providers and forwards each
 * accepted fix to the sink as a map of coordinates, accuracy, provider, timestamps and optional
 * motion fields. start() registers gps (only in mode 1), network, passive and, from SDK 31, fused.
 * If none succeed it reports "A0005" to the sink. onLocationChanged drops fixes worse than 100 m.
 * It also drops network/passive fixes worse than 20 m while a fix of 15 m or better arrived within
 * the last 10 s and a gps or fused provider is registered. stop() removes the updates and releases
 * the sink.
 */
package com.example.flutter_z_location;

import a4.g_2;
import a4.h_2;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * 连续定位监听器。<br>
 * <br>
 * 按 accuracyMode 向 LocationManager 注册多个 provider（gps / network / passive / fused），
 * 按时间 + 距离把 Location 转成 Map 后连续推给 sink；
 * 近期出现过 GPS 级精度的定位时，丢弃精度较差的 network/passive 定位。
 */
public class ContinuousGpsListener implements LocationListener {

    private static final String TAG = "ContinuousGps";

    // accuracy 大于此值的定位视为无效，丢弃。
    private static final float INVALID_ACCURACY = 100f;

    // accuracy ≤ 此值的定位视为 GPS 级，记录其到达时间。
    private static final float GPS_LEVEL_ACCURACY     = 15f;
    // 最近有 GPS 级定位时，network/passive 定位的 accuracy 超过此值即丢弃。
    private static final float GPS_PRESENT_MAX_ACCURACY = 20f;
    // GPS 级定位在此时长内视为"最近"。
    private static final long  GPS_LEVEL_FRESH_MS    = 10 * 1000L;

    private final LocationManager locationManager;
    private final long intervalMs;
    private final float distanceFilter;
    private final int accuracyMode;            // 1=注册 gps provider / 2=不注册 gps provider

    /**
     * Set to null by stop(); readers copy it to a local first so one callback sees a single
     * consistent reference.
     */
    private g_2 sink;
    private boolean started = false;
    private long emittedCount = 0;
    private long droppedCount = 0;
    // 上次 GPS 级 accuracy（≤15m）定位到达时间（elapsedRealtime），0 表示尚未出现。
    private long lastGpsLevelAtMs = 0L;
    // 被精度过滤丢弃的定位数量。
    private long gatedCount = 0;

    // 是否注册成功 gps provider
    private boolean gpsProviderRegistered = false;

    // 是否注册成功 fused provider（仅 SDK 31+）
    private boolean fusedProviderRegistered = false;

    public ContinuousGpsListener(g_2 sink, LocationManager lm,
                                 int accuracyMode, long intervalMs, double distanceFilterMeters) {
        this.sink = sink;
        this.locationManager = lm;
        // Any value other than 2 becomes 1, so 0 or 3 behave like mode 1 and register the gps
        // provider.
        this.accuracyMode = accuracyMode == 2 ? 2 : 1;
        // Intervals below 800 ms are raised, e.g. 500 becomes 800; negative distances become 0.
        this.intervalMs = Math.max(800, intervalMs);
        this.distanceFilter = (float) Math.max(0, distanceFilterMeters);
    }

    // 注册某个 provider 的位置监听。
    // 返回 true 表示注册成功；
    // provider 禁用（没打开定位服务）时返回 false，注册失败也返回 false。
    private boolean register(String provider) {
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                Log.i(TAG, "provider disabled: " + provider);
                return false;
            }
            locationManager.requestLocationUpdates(
                    provider, intervalMs, distanceFilter, this, Looper.getMainLooper());
            Log.i(TAG, "registered: " + provider);
            return true;
        } catch (SecurityException sec) {
            Log.w(TAG, "register denied: " + provider
                    + "（缺定位权限，通常是调用时机早于权限授予）: "
                    + sec.getMessage());
            lastRegisterError = sec;
            return false;
        } catch (Exception ex) {
            Log.w(TAG, "register failed: " + provider, ex);
            lastRegisterError = ex;
            return false;
        }
    }

    // 记录最近一次注册失败的错误，start() 失败时上报给 sink。
    private Exception lastRegisterError;

    /**
     * 注册所有可用 provider，返回注册成功的数量。
     */
    @android.annotation.SuppressLint("MissingPermission")
    private int registerAll() {
        int registered = 0;
        // The flag is assigned inside the condition, so in mode 2 short-circuiting leaves
        // gpsProviderRegistered false, which later disables the coarse-provider gate unless fused
        // is registered.
        if (accuracyMode == 1 && (gpsProviderRegistered = register(LocationManager.GPS_PROVIDER))) registered++;
        if (register(LocationManager.NETWORK_PROVIDER)) registered++;
        if (register(LocationManager.PASSIVE_PROVIDER)) registered++;
        // fused provider 仅 Android 12（SDK 31）起可用。
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && (fusedProviderRegistered = register(LocationManager.FUSED_PROVIDER))) {
            registered++;
        }
        return registered;
    }

    private java.util.Map<String, Object> toMap(Location loc) {
        java.util.HashMap<String, Object> m = new java.util.HashMap<>();
        m.put("code", "00000");
        m.put("message", "获取成功");
        m.put("latitude", loc.getLatitude());
        m.put("longitude", loc.getLongitude());
        if (loc.hasAccuracy()) m.put("accuracy", loc.getAccuracy());
        m.put("provider", loc.getProvider() == null ? "unknown" : loc.getProvider());
        m.put("time", loc.getTime());
        m.put("elapsedRealtimeNanos", loc.getElapsedRealtimeNanos());
        if (loc.hasSpeed()) m.put("speed", loc.getSpeed());
        if (loc.hasBearing()) m.put("bearing", loc.getBearing());
        if (loc.hasAltitude()) m.put("altitude", loc.getAltitude());
        // Age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it; a
        // fix delivered 3000 ms after it was taken is flagged as cached.
        long ageMs = (android.os.SystemClock.elapsedRealtimeNanos()
                - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        m.put("isFromCache", ageMs > 2000L);
        return m;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (!started) return;
        g_2 sink = this.sink;
        if (sink == null) return;

        String provider = loc.getProvider();
        // A missing accuracy or an accuracy of 0 counts as unknown, and such fixes pass every
        // accuracy gate below.
        boolean hasValidAccuracy = loc.hasAccuracy() && loc.getAccuracy() > 0f;
        float locAccuracy = hasValidAccuracy ? loc.getAccuracy() : 0f;

        // accuracy > INVALID_ACCURACY 视为无效点，丢弃。
        if (hasValidAccuracy && locAccuracy > INVALID_ACCURACY) {
            gatedCount++;
            return;
        }

        // accuracy ≤ GPS_LEVEL_ACCURACY 视为 GPS 级定位，记录到达时间。
        if (hasValidAccuracy && locAccuracy <= GPS_LEVEL_ACCURACY) {
            // Only fixes from this point on count as recent; the 0L initial value means no
            // GPS-level fix yet.
            lastGpsLevelAtMs = android.os.SystemClock.elapsedRealtime();
        }

        // A null provider becomes empty and is never treated as coarse, so it is never gated by
        // the guard below.
        String providerLower = provider == null ? "" : provider.toLowerCase();
        boolean isCoarseProvider = LocationManager.NETWORK_PROVIDER.equals(providerLower)
                || LocationManager.PASSIVE_PROVIDER.equals(providerLower);
        // For example, after a 12 m fix at t=100 s, a network fix of 25 m at t=108 s is dropped,
        // while the same fix at t=111 s is emitted.
        boolean lastGpsGuardActive =
                lastGpsLevelAtMs > 0L
                && android.os.SystemClock.elapsedRealtime() - lastGpsLevelAtMs <= GPS_LEVEL_FRESH_MS;
        // Without a registered gps or fused provider no better fix can follow, so coarse fixes are
        // never discarded in that case.
        boolean gpsCapableRegistered = gpsProviderRegistered
                || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    && fusedProviderRegistered);

        // 最近有 GPS 级定位且已注册 gps/fused 时，丢弃精度差于 GPS_PRESENT_MAX_ACCURACY 的 network/passive 定位。
        if (hasValidAccuracy && lastGpsGuardActive && isCoarseProvider && gpsCapableRegistered
                && locAccuracy > GPS_PRESENT_MAX_ACCURACY) {
            gatedCount++;
            return;
        }

        // A throwing sink only increments droppedCount; the listener stays registered and later
        // fixes are still delivered.
        try {
            ((h_2) sink).b(toMap(loc));
            emittedCount++;
        } catch (Exception e) {
            droppedCount++;
            Log.w(TAG, "sink failed", e);
        }
    }

    @Override
    public void onProviderDisabled(String name) {
        Log.i(TAG, "onProviderDisabled: " + name);
    }

    @Override
    public void onProviderEnabled(String name) {
        Log.i(TAG, "onProviderEnabled: " + name);
    }

    /**
     * 开启连续定位：注册所有可用 provider。<br>
     * <br>
     * 至少一个 provider 注册成功即视为启动成功；
     * 全部不可用 / 注册失败时以错误码 "A0005" 报给 sink。<br>
     */
    public void start() {
        if (started) return;
        started = true;
        int registered = registerAll();
        // expected is used only in the log line; for example mode 1 on SDK 31+ expects 4
        // registrations, but any non-zero count counts as success.
        int expected = accuracyMode == 1 ? 3 : 2;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) expected++;
        if (registered != 0) {
            Log.i(TAG, "start ok registered=" + registered + "/" + expected
                    + " interval=" + intervalMs + " distanceFilter=" + distanceFilter
                    + " accuracyMode=" + accuracyMode);
            return;
        }
        // 没有任何 provider 注册成功 = 不会有 Location 回调。
        started = false;
        String reason = lastRegisterError == null
                ? "所有 provider 均不可用（定位服务已关闭？）"
                : "所有 provider 注册失败: " + lastRegisterError.getMessage();
        Log.w(TAG, "start aborted: " + reason);
        g_2 sink = this.sink;
        if (sink != null) {
            ((h_2) sink).a("A0005", reason);
        }
    }

    /**
     * 停止连续定位：取消所有 requestLocationUpdates。<br>
     * 二次 stop / 未 start 过的 stop 都直接返回。<br>
     */
    public void stop() {
        if (!started) return;
        started = false;
        try {
            // One call removes this listener from every provider it was registered on.
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            Log.w(TAG, "removeUpdates failed", e);
        }
        Log.i(TAG, "stop emitted=" + emittedCount + " dropped=" + droppedCount
                + " gated=" + gatedCount);
        // After stop the sink reference is dropped, so a new listener with a sink is needed for
        // further delivery; start() again would register providers but onLocationChanged returns
        // early on the null sink.
        sink = null;
    }
}
