package dev.brivezo.plugin.core.panel.redis.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.redis.PluginIds;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void uriFillsTheConnectionFields() {
        assertEquals(new RedisUri("cache.example", 6380, false, "app", "p@ss:word"),
                RedisUri.parse(" redis://app:p%40ss%3Aword@cache.example:6380/2 "));
        assertEquals(new RedisUri("db.example", 6379, true, null, "only"), RedisUri.parse("rediss://:only@db.example"));
        assertEquals(new RedisUri("h", 6379, false, null, null), RedisUri.parse("REDIS://h/0"));
        assertNull(RedisUri.parse("localhost:6379"));
        assertNull(RedisUri.parse("http://h"));
        assertNull(RedisUri.parse("redis://h:port"));
        assertNull(RedisUri.parse("redis://:100%@h:6380"));
    }

    @Test
    void savedProfileComesBackWithEveryField() {
        ConnectionProfileStore store = new ConnectionProfileStore(new BrivezoSettings());
        RedisConnectionProfile saved = store.add(new RedisConnectionProfile(null, "prod", "db.example", 6380, true,
                "app", true, "/", true));
        assertEquals(List.of(saved), store.loadAll());
        assertEquals("db.example:6380", saved.getDisplayTarget());

        RedisConnectionProfile defaults = RedisConnectionProfile.builder().host("h").build();
        assertEquals("h:6379", defaults.getDisplayTarget());
        assertEquals(":", defaults.getEffectiveSeparator());
    }

    @Test
    void unreadableSavedProfilesAreLeftAsTheyAre() {
        BrivezoSettings settings = new BrivezoSettings();
        settings.set(PluginIds.PLUGIN_ID, "profiles.json", "[{\"name\": ");
        ConnectionProfileStore store = new ConnectionProfileStore(settings);
        RedisConnectionProfile profile = RedisConnectionProfile.builder().id("a").name("n").host("h").build();
        assertThrows(IllegalStateException.class, () -> store.add(profile));
        assertThrows(IllegalStateException.class, () -> store.update(profile));
        assertThrows(IllegalStateException.class, () -> store.delete("a"));
        assertEquals("[{\"name\": ", settings.get(PluginIds.PLUGIN_ID, "profiles.json"));
    }

    @Test
    void profilesWithoutAnIdDoNotHideTheOthers() {
        BrivezoSettings settings = new BrivezoSettings();
        settings.set(PluginIds.PLUGIN_ID, "profiles.json", "[{\"name\": \"old\"}, {\"id\": \"a\", \"name\": \"n\"}]");
        ConnectionProfileStore store = new ConnectionProfileStore(settings);
        assertEquals("n", store.findById("a").getName());
        store.update(RedisConnectionProfile.builder().id("a").name("renamed").build());
        assertEquals("renamed", store.findById("a").getName());
        store.delete("a");
        assertEquals(List.of("old"), store.loadAll().stream().map(RedisConnectionProfile::getName).toList());
    }
}
