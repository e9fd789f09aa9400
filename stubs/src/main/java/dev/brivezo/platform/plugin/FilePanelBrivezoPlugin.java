package dev.brivezo.platform.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.Getter;

/** Stand-in for the commander's file-panel contract: a plug-in that lists resources in a panel. */
public interface FilePanelBrivezoPlugin extends BaseBrivezoPlugin {

    boolean isFocused();

    /** The entries this plug-in adds to the commander's panel menu. */
    MenuItemsHolder getPluginMenuItems();

    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled);

    /** Lists a resource, handing each row to {@code sink} as soon as it is known. */
    BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled, EntrySink sink);

    String getCurrentLocationDisplayText();

    String getSelectionSummaryText(List<BrivezoResource> selectedResources);

    List<BrivezoMenuResource> menuItems(BrivezoResource focusedCursorResource);

    List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource,
            List<BrivezoResource> selectedResources);

    @Data
    class MenuItemsHolder {
        private String title;
        private List<MenuItem> menuItems;
    }

    @Data
    class MenuItem {
        private String text;
        private BrivezoResource path;
        private String uuid;
    }

    /** One listing: its column names and its rows. */
    @Getter
    class BrivezoResourceData {
        private final List<String> columnNames = new ArrayList<>();
        private final List<BrivezoResource> entries = new ArrayList<>();
    }

    /** Receives a listing while it is built. */
    interface EntrySink {
        void columns(List<String> columns);

        void add(BrivezoResource entry);
    }
}
