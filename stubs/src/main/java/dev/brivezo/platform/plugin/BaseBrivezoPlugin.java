package dev.brivezo.platform.plugin;

import java.util.List;
import java.util.Map;

/** Stand-in for the commander's plug-in contract that every plug-in kind shares. */
public interface BaseBrivezoPlugin {

    void preinit(BrivezoPluginContext context);

    void init();

    void unload();

    BrivezoPluginContext getContext();

    String uuid();

    boolean onFocusGained();

    void onFocusLost();

    void closeResource();

    BrivezoResource getCurrentResource();

    boolean supports(BrivezoResource resource);

    /** An action from the host or another plug-in; plug-ins without actions ignore it. */
    default void act(BaseBrivezoPlugin target, String actionType, List<BrivezoResource> selected,
            BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
    }
}
