package com.garbenor.core.mock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按 {@code Class} 分桶的 {@link MockHooks} 容器：未注册时返回调用方给出的默认实现。
 */
public final class MockHooksRegistry {

    /**
     * Created lazily on the first install. It must be volatile so the double-checked
     * initialisation publishes a fully built map.
     */
    private static volatile ConcurrentMap<Class<? extends MockHooks>, MockHooks> sStorage;

    private MockHooksRegistry() {
    }

    public static <T extends MockHooks> void install(Class<T> type, T hooks) {
        if (type == null || hooks == null) return;
        ConcurrentMap<Class<? extends MockHooks>, MockHooks> s = sStorage;
        if (s == null) {
            synchronized (MockHooksRegistry.class) {
                s = sStorage;
                if (s == null) {
                    s = new ConcurrentHashMap<>(8);
                    sStorage = s;
                }
            }
        }
        // Installing a second hook for the same type replaces the first. Lookup uses the exact
        // Class, never a subtype or supertype.
        s.put(type, hooks);
    }

    public static void uninstall(Class<? extends MockHooks> type) {
        ConcurrentMap<Class<? extends MockHooks>, MockHooks> s = sStorage;
        if (s != null) s.remove(type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends MockHooks> T get(Class<T> type, T inherit) {
        ConcurrentMap<Class<? extends MockHooks>, MockHooks> s = sStorage;
        // Before any install, get returns inherit, and uninstall and clear do nothing.
        if (s == null) return inherit;
        MockHooks hooks = s.get(type);
        return hooks != null ? (T) hooks : inherit;
    }

    public static void clear() {
        ConcurrentMap<Class<? extends MockHooks>, MockHooks> s = sStorage;
        if (s != null) s.clear();
    }
}
