package dev.brivezo.plugin.core.panel.redis.connection;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.PluginIds;

import lombok.extern.slf4j.Slf4j;

/**
 * The connection secrets, kept in the commander's credential store under this plug-in's id and the
 * profile id, so they never appear in the saved profiles.
 */
@Slf4j
public final class CredentialStore {

    /** Null when the host offers no credential store: nothing can be remembered then. */
    private final BrivezoCredentialStore store;

    public CredentialStore(BrivezoCredentialStore store) {
        this.store = store;
    }

    /** The stored secret of the profile, or null when none is stored. */
    public String loadPassword(String profileId) {
        char[] secret = store == null ? null : store.retrieve(PluginIds.PLUGIN_ID, profileId);
        return secret == null ? null : new String(secret);
    }

    /** Stores the secret; returns null when it was stored, otherwise the reason it could not be. */
    public String savePassword(String profileId, char[] secret) {
        if (store == null) {
            return Messages.tr("secret.store.unavailable");
        }
        try {
            store.store(PluginIds.PLUGIN_ID, profileId, secret);
            return null;
        } catch (RuntimeException e) {
            log.warn("Could not store the secret of {}: {}", profileId, e.getMessage());
            return String.valueOf(e.getMessage());
        }
    }

    public void deletePassword(String profileId) {
        if (store != null) {
            store.remove(PluginIds.PLUGIN_ID, profileId);
        }
    }

    public boolean hasPassword(String profileId) {
        return loadPassword(profileId) != null;
    }
}
