package dev.brivezo.plugin.core.panel.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.redis.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;
import dev.brivezo.plugin.core.panel.redis.resource.ResourceKind;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;
import redis.clients.jedis.params.ClientKillParams.SkipMe;

/** The panel plug-in driven as the host drives it, against a real redis-server. */
class RedisFilePanelPluginTest {

    private static RedisServer server;

    private BrivezoSettings settings;
    private BrivezoCredentialStore credentials;
    private RedisConnectionProfile profile;
    private RedisFilePanelPlugin plugin;

    @BeforeAll
    static void startServer() throws Exception {
        server = new RedisServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void load() {
        try (Jedis jedis = server.client(null)) {
            jedis.flushAll();
        }
        settings = new BrivezoSettings();
        credentials = new BrivezoCredentialStore();
        profile = RedisServer.save(settings, server.profile("local"));
        plugin = RedisServer.plugin(settings, credentials);
    }

    @AfterEach
    void unload() {
        plugin.unload();
    }

    private List<BrivezoResource> open(BrivezoResource resource) {
        return plugin.openResource(resource, null).getEntries();
    }

    private static BrivezoResource row(List<BrivezoResource> rows, String name) {
        return rows.stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<String> names(List<BrivezoResource> rows) {
        return rows.stream().map(BrivezoResource::getName).toList();
    }

    private List<BrivezoResource> root() {
        return open(RedisResource.explorerRoot());
    }

    private List<BrivezoResource> db0() {
        return open(row(open(row(root(), "local")), "db0"));
    }

    private void set(String... keys) {
        try (Jedis jedis = server.client(null)) {
            for (String key : keys) {
                jedis.set(key, "v");
            }
        }
    }

    @Test
    void menuEntryOpensSavedConnectionsAndUnloadClosesSessions() {
        BrivezoResource entry = plugin.getPluginMenuItems().getMenuItems().get(0).getPath();
        List<String> columns = new ArrayList<>();
        List<BrivezoResource> streamed = new ArrayList<>();
        var data = plugin.openResource(entry, null, new FilePanelBrivezoPlugin.EntrySink() {
            @Override
            public void columns(List<String> names) {
                columns.addAll(names);
            }

            @Override
            public void add(BrivezoResource row) {
                streamed.add(row);
            }
        });
        assertEquals(List.of("Name", "Status", "Address"), columns);
        assertEquals(data.getEntries(), streamed);
        Map<String, Object> columnsOfRow = data.getEntries().get(0).getMetadata();
        assertEquals(Map.of("Name", "local", "Status", "", "Address", "127.0.0.1:" + server.port), columnsOfRow);

        open(data.getEntries().get(0));
        assertEquals("connected", root().get(0).getMetadata().get("Status"));
        plugin.unload();
        assertEquals("", root().get(0).getMetadata().get("Status"));
    }

    @Test
    void disconnectClosesTheSession() {
        open(row(root(), "local"));
        Map<String, Object> data = new HashMap<>();
        plugin.act(null, "redis.disconnect", List.of(), row(root(), "local"), data, null);
        assertEquals(Boolean.TRUE, data.get("result.refresh"));
        assertEquals("", row(root(), "local").getMetadata().get("Status"));
    }

    @Test
    void deletedConnectionsLoseProfileAndSecret() {
        new CredentialStore(credentials).savePassword(profile.getId(), "secret".toCharArray());
        plugin.deleteConnections(List.of(profile.getId()));
        assertTrue(root().isEmpty());
        assertNull(credentials.retrieve(PluginIds.PLUGIN_ID, profile.getId()));
    }

    @Test
    void connectionListsDatabasesWithKeyCounts() {
        set("a", "b");
        try (Jedis jedis = server.client(null)) {
            jedis.select(2);
            jedis.set("c", "v");
        }
        List<BrivezoResource> rows = open(row(root(), "local"));
        assertEquals(17, rows.size());
        assertEquals("..", rows.get(0).getName());
        assertEquals(ResourceKind.EXPLORER_ROOT, ((RedisResource) rows.get(0)).getKind());
        assertEquals("2", row(rows, "db0").getMetadata().get("Keys"));
        assertEquals("", row(rows, "db1").getMetadata().get("Keys"));
        assertEquals("1", row(rows, "db2").getMetadata().get("Keys"));
        assertEquals("local", plugin.getCurrentLocationDisplayText());
    }

    @Test
    void connectionsTheServerDroppedWhileIdleAreReplaced() throws Exception {
        open(row(root(), "local"));
        try (Jedis jedis = server.client(null)) {
            jedis.clientKill(ClientKillParams.clientKillParams().type(ClientType.NORMAL).skipMe(SkipMe.YES));
        }
        // Idle connections are checked every 30s.
        Thread.sleep(32_000);
        assertEquals(17, open(row(root(), "local")).size());
    }

    @Test
    void keysAreBrowsedAsFoldersBySeparator() {
        set("user:1:name", "user:2:name", "session:x", "plain");
        List<BrivezoResource> db = db0();
        assertEquals(List.of("..", "session", "user", "plain"), names(db));
        assertEquals("2 keys", row(db, "user").getMetadata().get("Size"));
        assertEquals("string", row(db, "plain").getMetadata().get("Type"));

        List<BrivezoResource> user = open(row(db, "user"));
        assertEquals(List.of("..", "1", "2"), names(user));
        List<BrivezoResource> one = open(row(user, "1"));
        assertEquals(List.of("..", "name"), names(one));
        assertEquals("local / db0 / user:1:", plugin.getCurrentLocationDisplayText());
        // ".." climbs one level at a time back to the database.
        assertEquals(List.of("..", "1", "2"), names(open(one.get(0))));
        assertEquals(List.of("..", "session", "user", "plain"), names(open(open(one.get(0)).get(0))));
        assertEquals("local / db0", plugin.getCurrentLocationDisplayText());
    }

    @Test
    void cappedScanEndsWithLimitRow() {
        try (Jedis jedis = server.client(null); Pipeline pipeline = jedis.pipelined()) {
            for (int i = 0; i < 3000; i++) {
                pipeline.set("k:" + i, "v");
            }
        }
        plugin.scanCap = 10;
        List<BrivezoResource> db = db0();
        RedisResource last = (RedisResource) db.get(db.size() - 1);
        assertEquals(ResourceKind.LIMIT_MARKER, last.getKind());
        assertTrue(last.getName().startsWith("Listing stopped after"), last.getName());
        assertTrue(row(db, "k").getMetadata().get("Size").toString().startsWith("at least"));
    }

    @Test
    void folderNamesWithGlobCharactersListOnlyTheirOwnKeys() {
        set("a*:1", "ab:2", "a[:3", "ax:4", "a\\:5");
        List<BrivezoResource> db = db0();
        assertEquals(List.of("..", "1"), names(open(row(db, "a*"))));
        assertEquals(List.of("..", "3"), names(open(row(db, "a["))));
        assertEquals(List.of("..", "5"), names(open(row(db, "a\\"))));
    }

    @Test
    void deletingAFolderRemovesItsWholeSubtreeOnly() throws Exception {
        set("a:b:1", "a:b:2", "a:c", "ab:1", "x");
        List<BrivezoResource> db = db0();
        var targets = RedisFilePanelPlugin.deleteTargets(List.of(row(db, "a"), row(db, "x")), null);
        assertEquals("Delete the selected keys (1) and folders (1) with all keys in them (3 in total)?",
                RedisFilePanelPlugin.deleteQuestion(targets, null));
        assertEquals(4, plugin.deleteKeys(targets, null));
        try (Jedis jedis = server.client(null)) {
            assertEquals(Set.of("ab:1"), jedis.keys("*"));
        }
    }

    @Test
    void keyOpensAsItsDocument() throws Exception {
        try (Jedis jedis = server.client(null)) {
            jedis.hset("h", Map.of("f", "v"));
        }
        try (var in = row(db0(), "h").openInputStream()) {
            assertEquals("{\n  \"f\" : \"v\"\n}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void editWritesEachSaveBackToRedis() throws Exception {
        try (Jedis jedis = server.client(null)) {
            jedis.set("greeting", "hello");
        }
        CompletableFuture<Path> edited = new CompletableFuture<>();
        plugin.getContext().getEventBus().subscribe(new BrivezoEventListener() {
            @Override
            public void handleMessage(Object source, String type, Map<String, Object> data,
                    BrivezoPluginCallback callback) {
                edited.complete(((BrivezoResource) data.get("resource")).getPath());
            }

            @Override
            public boolean isMessageSupported(String type) {
                return "mainpanel.edit".equals(type);
            }
        });
        plugin.act(null, "filepanel.edit", List.of(), row(db0(), "greeting"), new HashMap<>(), null);
        Path file = edited.get(10, TimeUnit.SECONDS);
        assertEquals("hello", Files.readString(file));
        Files.writeString(file, "hello, world");
        try (Jedis jedis = server.client(null)) {
            for (int i = 0; i < 100 && !"hello, world".equals(jedis.get("greeting")); i++) {
                Thread.sleep(100);
            }
            assertEquals("hello, world", jedis.get("greeting"));
        }
    }

    @Test
    void copySendsTheSelectedKeysToTheOtherPanel() {
        set("a", "b", "f:1");
        List<BrivezoResource> db = db0();
        List<Object> received = new ArrayList<>();
        BaseBrivezoPlugin other = new OtherPanel(received);
        plugin.act(other, "filepanel.copy", List.of(row(db, "a"), row(db, "f"), row(db, "b")), row(db, "b"),
                new HashMap<>(), null);
        assertEquals(List.of("accept.copy", List.of(row(db, "a"), row(db, "b")), row(db, "b")), received);
    }

    @Test
    void menusFitTheRowAndTheReadOnlyFlag() {
        set("k", "f:1");
        try (Jedis jedis = server.client(null)) {
            jedis.xadd("s", StreamEntryID.NEW_ENTRY, Map.of("a", "1"));
        }
        // No size sort where no keys are listed.
        assertEquals(List.of("filepanel.sort:name:Name", "filepanel.sort:unsorted", "filepanel.sort:dialog",
                "redis.newConnection"), actions(plugin.menuItems(null)));
        BrivezoResource connection = row(root(), "local");
        assertEquals(List.of("redis.newConnection", "redis.editConnection", "redis.deleteConnection"),
                actions(plugin.menuItems(connection)).subList(3, 6));
        BrivezoContextMenuItem disconnect = plugin.contextMenuItems(connection, List.of()).get(4);
        assertEquals("redis.disconnect", disconnect.getActionType());
        assertFalse(disconnect.isEnabled());

        List<BrivezoResource> db = db0();
        assertEquals(List.of("filepanel.sort:name:Name", "filepanel.sort:size:Size", "filepanel.sort:unsorted",
                "filepanel.sort:dialog", "filepanel.edit", "filepanel.copy", "filepanel.delete"),
                actions(plugin.menuItems(row(db, "k"))));
        assertFalse(actions(plugin.menuItems(row(db, "s"))).contains("filepanel.edit"));

        profile.setReadOnly(true);
        new ConnectionProfileStore(settings).update(profile);
        db = db0();
        assertFalse(actions(plugin.menuItems(row(db, "k"))).contains("filepanel.delete"));
        assertFalse(actions(plugin.menuItems(row(db, "k"))).contains("filepanel.edit"));
        List<BrivezoContextMenuItem> context = plugin.contextMenuItems(row(db, "f"), List.of());
        assertEquals("filepanel.delete", context.get(2).getActionType());
        assertFalse(context.get(2).isEnabled());
        assertTrue(RedisFilePanelPlugin.deleteTargets(List.of(row(db, "k"), row(db, "f")), null).isEmpty());
    }

    private static List<String> actions(List<BrivezoMenuResource> items) {
        return items.stream().map(BrivezoMenuResource::actionType).toList();
    }

    @Test
    void selectionSummaryCountsKeysOrItems() {
        set("a", "b", "c", "f:1");
        List<BrivezoResource> db = db0();
        assertEquals("3 keys", plugin.getSelectionSummaryText(List.of(row(db, "a"), row(db, "b"), row(db, "c"))));
        assertEquals("1 key", plugin.getSelectionSummaryText(List.of(row(db, "a"))));
        assertEquals("2 items", plugin.getSelectionSummaryText(List.of(row(db, "a"), row(db, "f"))));
        assertEquals("", plugin.getSelectionSummaryText(List.of()));
    }

    /** The other panel of the commander: records the action it receives. */
    private record OtherPanel(List<Object> received) implements BaseBrivezoPlugin {
        @Override
        public void act(BaseBrivezoPlugin target, String actionType, List<BrivezoResource> selected,
                BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
            received.addAll(List.of(actionType, selected, focused));
        }

        @Override public void preinit(BrivezoPluginContext context) { }
        @Override public void init() { }
        @Override public void unload() { }
        @Override public BrivezoPluginContext getContext() { return null; }
        @Override public String uuid() { return "other"; }
        @Override public boolean onFocusGained() { return true; }
        @Override public void onFocusLost() { }
        @Override public void closeResource() { }
        @Override public BrivezoResource getCurrentResource() { return null; }
        @Override public boolean supports(BrivezoResource resource) { return false; }
    }
}
