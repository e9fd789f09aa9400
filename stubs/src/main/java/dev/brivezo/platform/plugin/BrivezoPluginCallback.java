package dev.brivezo.platform.plugin;

/** Stand-in for the commander's callback handed along with actions and events; the plug-ins only pass it on. */
public interface BrivezoPluginCallback {
}
