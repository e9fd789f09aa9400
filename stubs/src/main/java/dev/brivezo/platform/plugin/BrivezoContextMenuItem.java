package dev.brivezo.platform.plugin;

import lombok.Builder;
import lombok.Value;

/** Stand-in for the commander's context-menu entry; a separator carries no action. */
@Value
@Builder
public class BrivezoContextMenuItem {
    String label;
    String actionType;
    boolean destructive;
    @Builder.Default
    boolean enabled = true;
    boolean separator;

    public static BrivezoContextMenuItem separator() {
        return builder().separator(true).build();
    }
}
