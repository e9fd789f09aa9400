package dev.brivezo.plugin.core.panel.redis.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.redis.PluginIds;
import dev.brivezo.plugin.core.panel.redis.RedisFilePanelPlugin;
import dev.brivezo.plugin.core.panel.redis.RedisServer;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedisTransferTest {

    private static List<Map<String, Object>> root(RedisFilePanelPlugin plugin) {
        return plugin.openResource(RedisResource.explorerRoot(), null).getEntries().stream()
                .map(BrivezoResource::getMetadata).toList();
    }

    private static Map<String, Object> act(RedisFilePanelPlugin plugin, String action, Path file) {
        Map<String, Object> data = new HashMap<>(Map.of("path", file.toString()));
        plugin.act(null, action, List.of(), null, data, null);
        return data;
    }

    @Test
    void exportedConnectionsComeBackInAnotherPanel(@TempDir Path dir) throws Exception {
        BrivezoSettings settings = new BrivezoSettings();
        RedisServer.save(settings, RedisConnectionProfile.builder().name("a").host("h1").port(7000).build());
        RedisConnectionProfile b = RedisServer.save(settings,
                RedisConnectionProfile.builder().name("b").host("h2").auth(true).build());
        BrivezoCredentialStore sourceCredentials = new BrivezoCredentialStore();
        sourceCredentials.store(PluginIds.PLUGIN_ID, b.getId(), "topsecret".toCharArray());
        RedisFilePanelPlugin source = RedisServer.plugin(settings, sourceCredentials);
        Path file = dir.resolve("connections.json");
        act(source, "redis.exportConnections", file);
        assertFalse(Files.readString(file).contains("topsecret"));

        BrivezoCredentialStore credentials = new BrivezoCredentialStore();
        RedisFilePanelPlugin target = RedisServer.plugin(new BrivezoSettings(), credentials);
        assertEquals(Boolean.TRUE, act(target, "redis.importConnections", file).get("result.refresh"));
        assertEquals(root(source), root(target));

        // Importing again replaces the same profiles instead of doubling them, and forgets their secrets.
        String id = firstProfileId(source);
        credentials.store(PluginIds.PLUGIN_ID, id, "x".toCharArray());
        act(target, "redis.importConnections", file);
        assertEquals(root(source), root(target));
        assertNull(credentials.retrieve(PluginIds.PLUGIN_ID, id));
    }

    private static String firstProfileId(RedisFilePanelPlugin plugin) {
        RedisResource first = (RedisResource) plugin.openResource(RedisResource.explorerRoot(), null).getEntries().get(0);
        return first.getProfileId();
    }

    @Test
    void malformedFileChangesNothing(@TempDir Path dir) throws Exception {
        BrivezoSettings settings = new BrivezoSettings();
        RedisServer.save(settings, RedisConnectionProfile.builder().name("kept").host("h").build());
        RedisFilePanelPlugin plugin = RedisServer.plugin(settings, new BrivezoCredentialStore());
        Path file = Files.writeString(dir.resolve("bad.json"), "[{\"name\": ");
        Map<String, Object> data = act(plugin, "redis.importConnections", file);
        assertNull(data.get("result.refresh"));
        assertEquals(List.of("kept"), root(plugin).stream().map(m -> m.get("Name")).toList());
        act(plugin, "redis.importConnections", dir.resolve("missing.json"));
        assertEquals(1, root(plugin).size());
    }

    @Test
    void importedProfilesWithoutAnIdAreListed(@TempDir Path dir) throws Exception {
        RedisFilePanelPlugin plugin = RedisServer.plugin(new BrivezoSettings(), new BrivezoCredentialStore());
        Path file = Files.writeString(dir.resolve("c.json"), "[{\"name\": \"x\", \"host\": \"h\"}]");
        act(plugin, "redis.importConnections", file);
        assertEquals(List.of("x"), root(plugin).stream().map(m -> m.get("Name")).toList());
    }
}
