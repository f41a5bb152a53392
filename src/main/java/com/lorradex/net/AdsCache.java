/*
 * Keeps a process-wide record of ad requests and reports on them. Callers pass request extras to
 * cacheRequest, which stores a CacheEntry (rit, timestamp, merge flag) under the request's String
 * key when the extras flag is_get_ads. Later, reportAds copies the cache and matches the given
 * HttpCall lists to entries by each request's String tag, then hands an AdsReport to the listener;
 * this happens at most once per TTL window and only when the count is above minCount. countFilled
 * and isFillable do the same tag matching against the calls of a weakly held dispatcher. configure
 * must enable the cache first, since setContext, cacheRequest, the queries and reports do nothing
 * while it is disabled.
 */
package com.lorradex.net;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorradex.annotation.ClassTag;
import com.lorradex.http.CallDispatcher;
import com.lorradex.http.HttpCall;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告请求缓存与统计类
 */
@ClassTag(id = {0, 1, 728, 3})
public final class AdsCache {

    // Insertion-ordered map from request key to entry; within this class every read and write goes
    // through a synchronized static method, which locks on the class, and readers work on HashMap
    // copies so iteration happens outside the lock.
    public static final LinkedHashMap<String, CacheEntry> cache = new LinkedHashMap<>();
    // 弱引用调度器，避免内存泄漏
    public static volatile WeakReference<CallDispatcher> contextRef;
    // 默认 TTL：1分钟（毫秒）
    public static volatile long ttlMillis = 60_000L;
    // 最小请求数量门槛
    public static volatile int minCount = 0;
    // 缓存启用开关
    public static volatile boolean enabled = false;
    // 上次请求时间戳（毫秒）
    public static volatile long lastRequestTime = 0L;
    // 调试输出开关
    public static volatile boolean debugEnabled = false;
    // 结果监听器
    public static volatile ResultListener listener;

    // Receives reports on the thread that called reportAds; an exception it throws is caught there
    // and dropped.
    public interface ResultListener {
        void onResult(@NonNull AdsReport report);
    }

    /**
     * 配置 TTL、最小数量与开关
     * @param minCount 最小请求数量门槛
     * @param ttlMillis TTL（毫秒）
     * @param enabled 启用缓存
     */
    public static void configure(int minCount, long ttlMillis, boolean enabled) {
        AdsCache.enabled = enabled;
        // Negative thresholds clamp to 0; since shouldRequest and takeSnapshot require count >
        // minCount, a threshold of 0 still needs at least one request.
        AdsCache.minCount = Math.max(minCount, 0);
        // A non-positive TTL, such as 0 or -5, falls back to 60000 ms.
        AdsCache.ttlMillis = ttlMillis > 0 ? ttlMillis : 60_000L;
        // Disabling drops all entries, resets the throttle so the first report after re-enabling
        // passes the TTL test, and forgets the dispatcher, so setContext has to be called again
        // after re-enabling.
        if (!enabled) {
            clearCache();
            lastRequestTime = 0L;
            contextRef = null;
        }
    }

    /**
     * 设置调试输出开关
     */
    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * 获取调试输出开关
     * @return 是否开启调试
     */
    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * 设置监听器，当满足 TTL/数量条件时，回调广告填充结果
     * @param listener 结果监听器
     */
    public static void setListener(ResultListener listener) {
        AdsCache.listener = listener;
    }

    /**
     * 设置调度器，用于遍历其中的请求
     * @param context 请求调度器
     */
    public static void setContext(CallDispatcher context) {
        // Ignored while disabled, so configure must enable the cache first; a null dispatcher
        // leaves the previous reference in place.
        if (!enabled || context == null) {
            return;
        }
        // Held weakly, so this cache does not keep the dispatcher alive; once it is collected,
        // countFilled and isFillable give 0 and false.
        contextRef = new WeakReference<>(context);
    }

    // Returns the get_ads_rit string only while debug output is on and the extras mark an ad
    // request; a missing, non-String or empty value gives null, whereas getRitOrUnknown
    // substitutes unknown.
    public static String getAdsRit(@Nullable Map<String, Object> extra) {
        if (!debugEnabled || extra == null || !isGetAds(extra)) {
            return null;
        }
        Object ritValue = extra.get("get_ads_rit");
        if (ritValue instanceof String) {
            String rit = (String) ritValue;
            return TextUtils.isEmpty(rit) ? null : rit;
        }
        return null;
    }

    /**
     * 判断当前埋点是否需要缓存到扩展信息
     * @param extra 扩展信息
     * @return 是否缓存
     */
    public static boolean shouldCache(@Nullable Map<String, Object> extra) {
        return enabled && extra != null && isGetAds(extra);
    }

    /**
     * 记录一次广告请求
     */
    public static void cacheRequest(@Nullable Map<String, Object> extra, @Nullable Object key, long requestTimestamp) {
        if (!shouldCache(extra)) {
            return;
        }
        // Exceptions while storing are swallowed, so recording does not throw to the caller.
        try {
            putEntry(extra, key, requestTimestamp);
        } catch (Exception e) {
        }
    }

    /**
     * 判断当前是否满足请求条件（数量门槛 + TTL），但不刷新时间戳
     * @param count 本次请求数量
     * @param now 当前时间（毫秒）
     * @return 是否允许本次请求
     */
    public static boolean shouldRequest(int count, long now) {
        // Same test as takeSnapshot but without touching lastRequestTime: with ttlMillis 60000 and
        // lastRequestTime 1000, now 50000 gives 49000 < 60000 and false, while now 61000 gives
        // exactly 60000 and true; a lastRequestTime of 0 always passes the time part.
        return enabled
                && count > minCount
                && (lastRequestTime <= 0L || now - lastRequestTime >= ttlMillis);
    }

    /**
     * 在满足条件时统计并回调
     * @param count 本次请求数量
     * @param nodes 广告填充遍历结果
     * @param now 当前时间（毫秒）
     */
    public static void reportAds(int count, List<HttpCall> nodes,
                                 List<HttpCall> missingNodes, long now) {
        try {
            // takeSnapshot checks and stamps lastRequestTime under the class lock, so with a
            // positive TTL only one of two concurrent callers in the same window gets a snapshot;
            // the report is then built outside the lock from that copy.
            CacheSnapshot snapshot = takeSnapshot(count, now);
            AdsReport report = snapshot == null ? null : buildReport(snapshot, nodes, missingNodes);
            // Read once into a local, so a concurrent setListener(null) between the check and the
            // call cannot lead to a call on null.
            ResultListener cb = listener;
            if (report != null && cb != null) {
                cb.onResult(report);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 统计调度器中属于该 rit 的请求数量
     * @param rit 广告位标识
     * @return 匹配的数量，未启用或出错时为 0
     */
    public static int countFilled(String rit) {
        // The reference is read once, so the checks and the lookup below use the same dispatcher.
        WeakReference<CallDispatcher> ref = contextRef;
        CallDispatcher context = ref == null ? null : ref.get();
        if (!enabled || context == null || TextUtils.isEmpty(rit)) {
            return 0;
        }
        try {
            // Counts the calls whose request tag maps to an entry with this rit; any exception
            // during the count yields 0.
            return countMatches(context.getCalls(), snapshotCache(), rit);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 判断调度器中是否存在属于该 rit 且不可合并的请求
     * @param rit 广告位标识
     * @return 是否存在
     */
    public static boolean isFillable(String rit) {
        WeakReference<CallDispatcher> ref = contextRef;
        CallDispatcher context = ref == null ? null : ref.get();
        if (!enabled || context == null || TextUtils.isEmpty(rit)) {
            return false;
        }
        try {
            // True as soon as one call's tag maps to an entry with this rit whose merge flag is
            // false; entries recorded with can_merge_same_rit_request true are passed over.
            return hasValidMatch(context.getCalls(), snapshotCache(), rit);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 移除指定的 key
     */
    public static void evict(Object key) {
        // Non-String keys, null included, are ignored, in line with putEntry, which stores only
        // String keys.
        if (!(key instanceof String)) {
            return;
        }
        try {
            removeCached((String) key);
        } catch (Exception e) {
        }
    }

    private static boolean isGetAds(@NonNull Map<String, Object> extra) {
        Object value = extra.get("is_get_ads");
        return value instanceof Boolean && (Boolean) value;
    }

    // A Long is unboxed directly and any other Number is truncated by longValue, so an Integer 5
    // gives 5 and a Double 1.9 gives 1; null, a String or any other type gives the fallback.
    private static long parseTimestamp(@Nullable Object value, long fallback) {
        if (value instanceof Long) {
            return (long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return fallback;
    }

    private static synchronized Map<String, CacheEntry> snapshotCache() {
        return new HashMap<>(cache);
    }

    private static synchronized void putEntry(@NonNull Map<String, Object> extra,
                                              @Nullable Object key,
                                              long requestTimestamp) {
        if (!(key instanceof String)) {
            return;
        }
        // get_ads_request_ts from the extras wins over the caller's timestamp, which is used only
        // when that value is absent or not a Number.
        long timestamp = parseTimestamp(extra.get("get_ads_request_ts"), requestTimestamp);
        String rit = getRitOrUnknown(extra);
        // Only a Boolean true marks the entry mergeable; a missing value or the String "true"
        // leaves it false.
        boolean canMerge = isTrue(extra.get("can_merge_same_rit_request"));
        // A repeated key replaces the earlier entry, and the LinkedHashMap keeps that key at its
        // original insertion position.
        cache.put((String) key, new CacheEntry(rit, timestamp, canMerge));
    }

    @NonNull
    private static String getRitOrUnknown(@NonNull Map<String, Object> extra) {
        Object ritValue = extra.get("get_ads_rit");
        if (ritValue instanceof String) {
            String rit = (String) ritValue;
            // Missing, non-String and empty values are all stored as unknown, so such entries are
            // counted together under that one rit.
            return TextUtils.isEmpty(rit) ? "unknown" : rit;
        }
        return "unknown";
    }

    private static synchronized void clearCache() {
        cache.clear();
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    // A null list gives 0; calls without a String tag, or with no entry for that tag, are skipped.
    private static int countMatches(@Nullable List<HttpCall> nodes,
                                    @Nullable Map<String, CacheEntry> snapshot,
                                    String targetRit) {
        if (nodes == null) {
            return 0;
        }
        int count = 0;
        for (HttpCall node : nodes) {
            CacheEntry entry = findEntry(node, snapshot);
            if (entry != null && targetRit.equals(entry.getRit())) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasValidMatch(@Nullable List<HttpCall> nodes,
                                         @Nullable Map<String, CacheEntry> snapshot,
                                         String targetRit) {
        if (nodes == null || snapshot == null) {
            return false;
        }
        for (HttpCall node : nodes) {
            // The call's request tag serves as the cache key, so an entry is found only if
            // cacheRequest was given that same String as its key.
            String key = getRit(node);
            if (key == null) {
                continue;
            }
            CacheEntry entry = snapshot.get(key);
            if (entry != null && targetRit.equals(entry.getRit()) && !entry.isMergeable()) {
                return true;
            }
        }
        return false;
    }

    private static AdsReport buildReport(@Nullable CacheSnapshot snapshot,
                                         @Nullable List<HttpCall> nodes,
                                         @Nullable List<HttpCall> missingNodes) {
        if (snapshot == null) {
            return null;
        }
        // Both lists are matched against the same copy, so the filled and missing figures come
        // from one state of the cache; total is the count passed to reportAds, not the cache size.
        RitStats stats = summarize(nodes, snapshot.entries);
        RitStats missingStats = summarize(missingNodes, snapshot.entries);
        return new AdsReport(
                snapshot.count,
                stats.count,
                stats.minTimestamp,
                stats.maxTimestamp,
                stats.countsByKey,
                missingStats.count,
                missingStats.countsByKey
        );
    }

    // Entries with a timestamp of 0 or less are counted but do not move the range, and 0 marks an
    // unset minimum: timestamps 0, 300 and 200 give count 3, min 200 and max 300, while all-zero
    // timestamps leave both at 0.
    private static RitStats summarize(@Nullable List<HttpCall> nodes,
                                      @Nullable Map<String, CacheEntry> snapshot) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        // A null list gives an empty result rather than null, so buildReport can read the fields
        // without checks.
        if (nodes == null) {
            return new RitStats(0, counts, 0L, 0L);
        }
        int total = 0;
        long min = 0L;
        long max = 0L;
        for (HttpCall node : nodes) {
            CacheEntry entry = findEntry(node, snapshot);
            if (entry == null) {
                continue;
            }
            total++;
            countKey(counts, entry.getRit());
            long ts = entry.getTimestamp();
            if (ts > 0L) {
                if (min <= 0L || ts < min) {
                    min = ts;
                }
                if (ts > max) {
                    max = ts;
                }
            }
        }
        return new RitStats(total, counts, min, max);
    }

    // A rit starts at 1 and gains 1 on each later hit, so rits a, b, a give {a=2, b=1} in
    // first-seen order.
    private static void countKey(@NonNull LinkedHashMap<String, Integer> counts, @NonNull String rit) {
        Integer value = counts.get(rit);
        if (value == null) {
            counts.put(rit, 1);
        } else {
            counts.put(rit, value + 1);
        }
    }

    private static boolean isExpired(long now) {
        return lastRequestTime <= 0L || now - lastRequestTime >= ttlMillis;
    }

    @Nullable
    private static CacheEntry findEntry(@Nullable HttpCall node,
                                        @Nullable Map<String, CacheEntry> snapshot) {
        // Exceptions while reading the call's request become a miss; a call without a String tag
        // yields a null key, which finds nothing because putEntry stores only String keys.
        if (snapshot == null) {
            return null;
        }
        String key;
        try {
            key = getRit(node);
        } catch (Exception e) {
            return null;
        }
        return snapshot.get(key);
    }

    @Nullable
    private static String getRit(@Nullable HttpCall node) {
        // Only a String tag is returned; a null call, a null request or any other tag type gives
        // null.
        if (node == null || node.request() == null || !(node.request().tag() instanceof String)) {
            return null;
        }
        return (String) node.request().tag();
    }

    private static synchronized void removeCached(String rit) {
        cache.remove(rit);
    }

    @Nullable
    private static synchronized CacheSnapshot takeSnapshot(int count, long now) {
        // Returns null while disabled, when count is at or below minCount, or when the TTL has not
        // passed since the last snapshot; only a successful snapshot moves lastRequestTime, so
        // rejected calls do not push the window back.
        if (!enabled || count <= minCount || !isExpired(now)) {
            return null;
        }
        // buildReport reads this HashMap copy, so later puts and evictions do not change a report
        // while it is being built.
        CacheSnapshot snapshot = new CacheSnapshot(new HashMap<>(cache), count);
        lastRequestTime = now;
        return snapshot;
    }

    // Totals for one call list: matched calls, per-rit counts and the range of positive
    // timestamps, with 0 meaning none was seen.
    @ClassTag(id = {0, 1, 728, 15})
    public static final class RitStats {
        public final int count;
        public final Map<String, Integer> countsByKey;
        public final long minTimestamp;
        public final long maxTimestamp;

        private RitStats(int count, Map<String, Integer> countsByKey,
                         long minTimestamp, long maxTimestamp) {
            this.count = count;
            this.countsByKey = countsByKey;
            this.minTimestamp = minTimestamp;
            this.maxTimestamp = maxTimestamp;
        }
    }

    // Immutable record of one request; isFillable skips mergeable entries, while countFilled and
    // reportAds count them like any other.
    @ClassTag(id = {0, 1, 728, 705})
    public static final class CacheEntry {
        public final String rit;
        public final long timestamp;
        public final boolean mergeable;

        private CacheEntry(String rit, long timestamp, boolean mergeable) {
            this.rit = rit;
            this.timestamp = timestamp;
            this.mergeable = mergeable;
        }

        private String getRit() {
            return rit;
        }

        private boolean isMergeable() {
            return mergeable;
        }

        private long getTimestamp() {
            return timestamp;
        }
    }

    // Pairs the copied cache with the count that let the snapshot through.
    @ClassTag(id = {0, 1, 728, 618})
    public static final class CacheSnapshot {
        public final Map<String, CacheEntry> entries;
        public final int count;

        private CacheSnapshot(Map<String, CacheEntry> entries, int count) {
            this.entries = entries;
            this.count = count;
        }
    }

    // filled and missing come from the two lists passed to reportAds, and the per-rit maps are
    // wrapped read-only.
    @ClassTag(id = {0, 1, 728, 111})
    public static final class AdsReport {
        public final int total; // 总请求数
        public final int filled; // 广告填充数
        public final long firstTimestamp; // 最早请求时间
        public final long lastTimestamp; // 最晚请求时间
        public final Map<String, Integer> filledByKey; // 已填充子键分布
        public final int missing; // 未填充数
        public final Map<String, Integer> missingByKey; // 未填充子键分布

        private AdsReport(int total, int filled,
                          long firstTimestamp, long lastTimestamp,
                          Map<String, Integer> filledByKey,
                          int missing, Map<String, Integer> missingByKey) {
            this.total = total;
            this.filled = filled;
            this.firstTimestamp = firstTimestamp;
            this.lastTimestamp = lastTimestamp;
            this.filledByKey = Collections.unmodifiableMap(filledByKey);
            this.missing = missing;
            this.missingByKey = Collections.unmodifiableMap(missingByKey);
        }
    }
}
