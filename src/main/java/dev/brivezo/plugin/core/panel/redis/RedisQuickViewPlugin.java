/*
 * Shows a single readable Redis key in a lazily built ValuePanel. preinit hands the commander's
 * locale to Messages. openResource checks supports, records the key as the current resource,
 * ensures the panel exists and queues the display on the Swing event thread. closeResource, which
 * unload also calls, forgets the key at once and queues the view's clearing on that same thread.
 */
package dev.brivezo.plugin.core.panel.redis;

import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.redis.quickview.ValuePanel;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * QuickViewer for a single Redis value: it shows readable keys handed to
 * {@link #openResource(BrivezoResource, AtomicBoolean)}.
 *
 * <p>{@link #preinit} picks up the commander's language for {@link Messages};
 * {@link #closeResource()} forgets the shown key and clears the view, and
 * {@link #unload()} does the same.
 */
public final class RedisQuickViewPlugin implements QuickViewBrivezoPlugin {

    /**
     * Generated once per plugin instance, so uuid() returns the same value for this instance's
     * whole lifetime.
     */
    private final String uuid = UUID.randomUUID().toString();

    private BrivezoPluginContext context;

    private volatile boolean focused;

    private volatile BrivezoResource currentResource;

    private ValuePanel view;

    @Override
    public void preinit(final BrivezoPluginContext context) {
        // With a null context Messages keeps its current locale; a context whose getLocale() is
        // null switches Messages to English.
        if (context != null) {
            Messages.use(context.getLocale());
        }
        this.context = context;
    }

    @Override
    public void init() {
        // Nothing to set up: the view is created lazily in panel().
    }

    @Override
    public void unload() {
        closeResource();
    }

    @Override
    public BrivezoPluginContext getContext() {
        return context;
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public boolean onFocusGained() {
        focused = true;
        return true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public void closeResource() {
        currentResource = null;
        // If panel() was never called there is no view to clear, and only the resource is
        // forgotten.
        if (view != null) {
            SwingUtilities.invokeLater(view::clear);
        }
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return currentResource;
    }

    @Override
    public boolean supports(final BrivezoResource resource) {
        // The result is false for a resource that is not a RedisResource, is not a key, or cannot
        // be read.
        return resource instanceof RedisResource redis && (redis.isKey() && redis.canRead());
    }

    @Override
    public JComponent panel() {
        if (view == null) {
            view = new ValuePanel();
        }
        return view;
    }

    @Override
    public boolean openResource(final BrivezoResource resource, final AtomicBoolean cancelled) {
        if (!supports(resource)) {
            return false;
        }
        final RedisResource key = (RedisResource) resource;
        currentResource = key;
        // Called for its side effect, so view is non-null before the queued lambda reads it.
        panel();
        // Returns true as soon as the display is queued, before the view has shown anything.
        SwingUtilities.invokeLater(() -> view.show(key, cancelled));
        return true;
    }
}
