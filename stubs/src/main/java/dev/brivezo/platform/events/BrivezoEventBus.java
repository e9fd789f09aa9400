package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the commander's event bus: hands each emitted event, on the emitting thread, to
 * every subscribed listener that supports its type.
 */
public class BrivezoEventBus {

    private final List<BrivezoEventListener> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(BrivezoEventListener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(BrivezoEventListener listener) {
        listeners.remove(listener);
    }

    public void emit(String type, Map<String, Object> data, BrivezoPluginCallback callback) {
        for (BrivezoEventListener listener : listeners) {
            if (listener.isMessageSupported(type)) {
                listener.handleMessage(this, type, data, callback);
            }
        }
    }
}
