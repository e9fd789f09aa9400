package dev.brivezo.platform.plugin;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/** Stand-in for the commander's quick-viewer contract: a panel that shows one resource. */
public interface QuickViewBrivezoPlugin extends BaseBrivezoPlugin {

    JComponent panel();

    boolean openResource(BrivezoResource resource, AtomicBoolean cancelled);
}
