package dev.brivezo.plugin.core.panel.redis.transfer;

import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.ErrorText;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.redis.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Export and import of the saved connections as a JSON file, named by the action's
 * {@code path} entry. Secrets are never exported; an import replaces saved profiles that share an
 * id with imported ones, and forgets their stored secrets.
 */
@Slf4j
public final class RedisTransfer {

    private static final String ACTION_EXPORT = "redis.exportConnections";
    private static final String ACTION_IMPORT = "redis.importConnections";

    private final ConnectionProfileStore profileStore;
    private final CredentialStore credentialStore;
    private final ObjectMapper mapper = new ObjectMapper();

    public RedisTransfer(ConnectionProfileStore profileStore, CredentialStore credentialStore) {
        this.profileStore = profileStore;
        this.credentialStore = credentialStore;
    }

    /** Whether {@link #handle} takes this action type. */
    public static boolean handles(String actionType) {
        return ACTION_EXPORT.equals(actionType) || ACTION_IMPORT.equals(actionType);
    }

    /** Runs an export or import; a failure is reported to the user and never thrown. */
    public void handle(String actionType, Map<String, Object> data) {
        boolean export = ACTION_EXPORT.equals(actionType);
        try {
            Path file = Path.of(String.valueOf(data.get("path")));
            if (export) {
                mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), profileStore.loadAll());
            } else {
                importFrom(file);
                data.put("result.refresh", Boolean.TRUE);
            }
        } catch (Exception e) {
            log.error("Redis connection {} failed: {}", export ? "export" : "import", e.getMessage(), e);
            error(Messages.tr(export ? "transfer.export.failed" : "transfer.import.failed", ErrorText.describe(e)));
        }
    }

    private void importFrom(Path file) {
        // The file is read whole before anything changes, so a malformed one leaves the saved
        // connections as they were.
        List<RedisConnectionProfile> profiles = List.of(mapper.readValue(file.toFile(), RedisConnectionProfile[].class));
        List<String> ids = new ArrayList<>();
        for (RedisConnectionProfile profile : profiles) {
            ids.add(profile.getId());
        }
        profileStore.removeAll(ids);
        // A replaced profile may point at another server; its old secret must not be sent there.
        ids.forEach(credentialStore::deletePassword);
        profileStore.addAll(profiles);
    }

    private static void error(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message,
                Messages.tr("transfer.title"), JOptionPane.ERROR_MESSAGE));
    }
}
