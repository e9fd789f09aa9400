package dev.brivezo.platform.events;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;

/** Stand-in for the commander's event listener: receives the events whose type it supports. */
public interface BrivezoEventListener {

    void handleMessage(Object source, String type, Map<String, Object> eventData, BrivezoPluginCallback callback);

    boolean isMessageSupported(String type);
}
