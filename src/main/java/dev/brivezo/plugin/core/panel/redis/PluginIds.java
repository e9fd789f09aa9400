package dev.brivezo.plugin.core.panel.redis;

/**
 * Stable identity of this panel plugin.
 */
public final class PluginIds {
    /**
     * Equal to the package name; a host may key stored settings by it, so it should not change.
     */
    public static final String PLUGIN_ID = "dev.brivezo.plugin.core.panel.redis";

    private PluginIds() {
    }
}
