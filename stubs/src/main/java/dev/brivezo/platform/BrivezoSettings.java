package dev.brivezo.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the commander's settings store: values kept in memory per plug-in id and key.
 * The real commander persists them; this stand-in forgets them when the JVM ends.
 */
public class BrivezoSettings {

    private final Map<String, Map<String, Object>> values = new ConcurrentHashMap<>();

    /** The value stored under {@code key} for the plug-in, or null. */
    public Object get(String pluginId, String key) {
        return values.getOrDefault(pluginId, Map.of()).get(key);
    }

    public void set(String pluginId, String key, Object value) {
        values.computeIfAbsent(pluginId, id -> new ConcurrentHashMap<>()).put(key, value);
    }
}
