package dev.brivezo.plugin.core.panel.redis.quickview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.redis.RedisFilePanelPlugin;
import dev.brivezo.plugin.core.panel.redis.RedisQuickViewPlugin;
import dev.brivezo.plugin.core.panel.redis.RedisServer;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class QuickViewTest {

    private static byte[] b(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static BrivezoResource key(List<BrivezoResource> rows, String name) {
        return rows.stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
    }

    private static String awaitStatus(ValuePanel view, String expected) throws Exception {
        String[] status = new String[1];
        for (int i = 0; i < 100 && !expected.equals(status[0]); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> status[0] = view.statusText());
        }
        return status[0];
    }

    @Test
    void quickViewerShowsAListedKeyAsATable() throws Exception {
        try (RedisServer server = new RedisServer(); Jedis jedis = server.client(null)) {
            jedis.hset("h", Map.of("f1", "v1", "f2", "v2"));
            for (int i = 0; i < 11; i++) {
                jedis.rpush("l", "v" + i);
            }
            BrivezoSettings settings = new BrivezoSettings();
            RedisServer.save(settings, server.profile("local"));
            RedisFilePanelPlugin panel = RedisServer.plugin(settings, new BrivezoCredentialStore());
            List<BrivezoResource> root = panel.openResource(RedisResource.explorerRoot(), null).getEntries();
            BrivezoResource db0 = panel.openResource(root.get(0), null).getEntries().get(1);
            List<BrivezoResource> keys = panel.openResource(db0, null).getEntries();

            RedisQuickViewPlugin quickView = new RedisQuickViewPlugin();
            quickView.preinit(panel.getContext());
            assertTrue(quickView.openResource(key(keys, "h"), new AtomicBoolean()));
            ValuePanel view = (ValuePanel) quickView.panel();
            assertEquals("2 fields", awaitStatus(view, "2 fields"));

            // Indexes sort as numbers: 2 comes before 10.
            quickView.openResource(key(keys, "l"), new AtomicBoolean());
            assertEquals("11 items", awaitStatus(view, "11 items"));
            JTable table = (JTable) ((JScrollPane) ((JPanel) view.getComponent(1)).getComponent(1)).getViewport().getView();
            Object[] third = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                table.getRowSorter().toggleSortOrder(0);
                third[0] = table.getValueAt(2, 0);
            });
            assertEquals(2, third[0]);
            panel.unload();
        }
    }

    @Test
    void stringsRenderAsTextJsonOrHex() {
        ValuePanel.Rendered text = ValuePanel.render(new RedisValue.StringValue(b("hello"), 5));
        assertEquals("hello", text.text());
        assertEquals("5 B", text.status());

        ValuePanel.Rendered json = ValuePanel.render(new RedisValue.StringValue(b("{\"a\":[1]}"), 9));
        assertEquals("{\n  \"a\" : [ 1 ]\n}", json.text());
        assertEquals("9 B  JSON", json.status());

        ValuePanel.Rendered cut = ValuePanel.render(new RedisValue.StringValue(b("{\"a\":"), 900));
        assertEquals("{\"a\":", cut.text());
        assertEquals("Showing the first 5 B of 900 B", cut.status());

        ValuePanel.Rendered binary = ValuePanel.render(new RedisValue.StringValue(new byte[] {0, 'z'}, 2));
        assertTrue(binary.text().startsWith("00000000  00 7a"), binary.text());
        assertEquals("2 B  binary", binary.status());
    }

    @Test
    void collectionsRenderAsTablesAndSayWhenTruncated() {
        ValuePanel.Rendered hash = ValuePanel.render(new RedisValue.HashValue(
                List.of(new RedisValue.Field(b("f"), new byte[] {(byte) 0xff})), 3));
        assertNull(hash.text());
        assertEquals(List.of("Field", "Value"), hash.columns());
        assertEquals(List.of("f", "\\xFF"), List.of(hash.rows().get(0)));
        assertEquals("Showing 1 of 3", hash.status());

        ValuePanel.Rendered stream = ValuePanel.render(new RedisValue.StreamValue(List.of(
                new RedisValue.Entry("1700000000000-0", List.of(new RedisValue.Field(b("a"), b("1"))))), 1));
        assertEquals(List.of("ID", "Time", "Fields"), stream.columns());
        assertEquals("a=1", stream.rows().get(0)[2]);
        assertEquals("1 entry", stream.status());
    }
}
