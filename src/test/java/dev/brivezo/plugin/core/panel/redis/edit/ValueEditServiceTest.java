package dev.brivezo.plugin.core.panel.redis.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.panel.redis.RedisServer;
import dev.brivezo.plugin.core.panel.redis.client.JedisSession;
import dev.brivezo.plugin.core.panel.redis.client.RedisSession;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Saving an edited value back to a real server, through the session the plug-in writes with. */
class ValueEditServiceTest {

    private static RedisServer server;
    private static RedisSession session;

    private final List<String> errors = new ArrayList<>();
    private boolean overwrite;

    private final ValueEditService service = new ValueEditService(
            (key, expected, edited, force) -> session.replace(0, key.getBytes(), expected, edited, force),
            new ValueEditService.Prompts() {
                @Override
                public boolean confirmOverwrite(String keyName) {
                    errors.add("confirm " + keyName);
                    return overwrite;
                }

                @Override
                public void error(String title, String message) {
                    errors.add(message);
                }
            });

    @BeforeAll
    static void start() throws Exception {
        server = new RedisServer();
        session = JedisSession.open(server.profile("local"), null);
    }

    @AfterAll
    static void stop() throws Exception {
        session.close();
        server.close();
    }

    private static RedisResource key(String name) {
        return RedisResource.key("p", 0, false, new byte[0], session.describe(0, List.of(name.getBytes())).get(0))
                .withReader((key, items, bytes) -> session.read(0, key.getBytes(), items, bytes));
    }

    @Test
    void savedHashIsWrittenBackKeepingItsTtl() throws Exception {
        try (Jedis jedis = server.client(null)) {
            jedis.hset("h1", Map.of("a", "1"));
            jedis.expire("h1", 1000);
            ValueEditService.Session edit = service.prepare(key("h1"));
            assertTrue(edit.tempFile.toString().endsWith("h1.json"));
            Files.writeString(edit.tempFile, "{\"a\": \"2\", \"b\": \"3\"}");
            service.syncOnce(edit);
            assertEquals(Map.of("a", "2", "b", "3"), jedis.hgetAll("h1"));
            assertTrue(jedis.ttl("h1") > 900);
            assertEquals(List.of(), errors);
        }
    }

    @Test
    void changeByAnotherClientAsksBeforeOverwriting() throws Exception {
        try (Jedis jedis = server.client(null)) {
            jedis.set("s1", "mine");
            ValueEditService.Session edit = service.prepare(key("s1"));
            jedis.set("s1", "theirs");
            Files.writeString(edit.tempFile, "edited");
            service.syncOnce(edit);
            assertEquals("theirs", jedis.get("s1"));
            assertEquals("confirm s1", errors.get(0));
            assertTrue(edit.unsaved && edit.stopped && Files.exists(edit.tempFile));

            overwrite = true;
            ValueEditService.Session again = service.prepare(key("s1"));
            jedis.set("s1", "later");
            Files.writeString(again.tempFile, "edited again");
            service.syncOnce(again);
            assertEquals("edited again", jedis.get("s1"));
        }
    }

    @Test
    void invalidTextIsReportedAndNotWritten() throws Exception {
        try (Jedis jedis = server.client(null)) {
            jedis.rpush("l1", "x");
            ValueEditService.Session edit = service.prepare(key("l1"));
            Files.writeString(edit.tempFile, "[\"x\", 1]");
            service.syncOnce(edit);
            assertEquals(List.of("x"), jedis.lrange("l1", 0, -1));
            assertEquals(List.of("l1 was not saved: Expected a JSON array of strings."), errors);
            assertTrue(edit.unsaved);
        }
    }
}
