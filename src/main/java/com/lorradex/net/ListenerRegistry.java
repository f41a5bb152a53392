/*
 * Maps String request tags to weakly held KeyFilters, which DropInterceptor looks up per request.
 * All three methods ignore non-String tags, and registering a tag again replaces its filter.
 */
package com.lorradex.net;

import com.lorradex.annotation.ClassTag;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监听器注册中心
 */
@ClassTag(id = {0, 1, 728, 133})
public final class ListenerRegistry {

    // Weak values do not keep a filter alive: once the code that registered it drops its last
    // reference, the filter can be collected and find then returns null.
    public static final ConcurrentHashMap<String, WeakReference<KeyFilter>> listeners = new ConcurrentHashMap<>();

    /**
     * 注册监听器
     *
     * @param tag 标识
     * @param listener 监听器
     */
    public static void register(Object tag, KeyFilter listener) {
        if (tag instanceof String && listener != null) {
            listeners.put((String) tag, new WeakReference<>(listener));
        }
    }

    /**
     * 取消注册监听器
     *
     * @param tag 标识
     */
    public static void unregister(Object tag) {
        if (!(tag instanceof String)) {
            return;
        }
        listeners.remove(tag);
    }

    /**
     * 查找监听器
     *
     * @param tag 标识
     * @return 监听器
     */
    public static KeyFilter find(Object tag) {
        if (!(tag instanceof String)) {
            return null;
        }
        String key = (String) tag;
        WeakReference<KeyFilter> ref = listeners.get(key);
        if (ref == null) {
            return null;
        }
        // The entry of a collected filter is removed during lookup, so the map does not keep dead
        // references.
        KeyFilter listener = ref.get();
        if (listener == null) {
            listeners.remove(key);
        }
        return listener;
    }
}
