package dev.brivezo.plugin.core.panel.redis.connection;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.redis.PluginIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Persists the saved Redis connection profiles in BrivezoSettings, serialized as a JSON document
 * under a single "profiles.json" key.
 */
@Slf4j
public final class ConnectionProfileStore {

    private static final String KEY_PROFILES_JSON = "profiles.json";

    private final BrivezoSettings settings;
    private final ObjectMapper mapper;

    public ConnectionProfileStore(BrivezoSettings settings) {
        this.settings = settings;
        this.mapper = new ObjectMapper();
    }

    public synchronized List<RedisConnectionProfile> loadAll() {
        String json = (String) settings.get(
                PluginIds.PLUGIN_ID,
                KEY_PROFILES_JSON);
        // No stored document yet is treated as no profiles, not as an error.
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            RedisConnectionProfile[] all = mapper.readValue(json, RedisConnectionProfile[].class);
            List<RedisConnectionProfile> list = new ArrayList<>(all.length);
            for (RedisConnectionProfile p : all) {
                list.add(p);
            }
            return list;
        } catch (Exception e) {
            log.error("Failed to parse saved Redis connection profiles; starting with an empty list.", e);
            return new ArrayList<>();
        }
    }

    public synchronized void saveAll(List<RedisConnectionProfile> profiles) {
        try {
            String json = mapper.writeValueAsString(profiles);
            settings.set(
                    PluginIds.PLUGIN_ID,
                    KEY_PROFILES_JSON,
                    json);
        } catch (Exception e) {
            log.error("Failed to save Redis connection profiles.", e);
        }
    }

    /**
     * Adds profiles, failing loudly when the saved ones cannot be read.
     *
     * <p>{@link #loadAll} falls back to an empty list so browsing can start; writing on
     * that fallback would discard everything it could not parse. Only the mutating operations go
     * through here.
     */
    public synchronized void addAll(List<RedisConnectionProfile> profiles) {
        List<RedisConnectionProfile> all = loadStrictly();
        // As in add, a profile without an id gets one, or it could never be listed, found or
        // deleted.
        profiles.stream().filter(p -> p.getId() == null || p.getId().isBlank())
                .forEach(p -> p.setId(UUID.randomUUID().toString()));
        all.addAll(profiles);
        write(all);
    }

    /** Deletes profiles by id. */
    public synchronized void removeAll(Collection<String> ids) {
        List<RedisConnectionProfile> all = loadStrictly();
        // Profiles without an id are never removed here.
        all.removeIf(p -> p.getId() != null && ids.contains(p.getId()));
        write(all);
    }

    private List<RedisConnectionProfile> loadStrictly() {
        String json = (String) settings.get(PluginIds.PLUGIN_ID, KEY_PROFILES_JSON);
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            // Copied into an ArrayList because List.of is immutable and callers add or remove
            // entries.
            return new ArrayList<>(List.of(mapper.readValue(json, RedisConnectionProfile[].class)));
        } catch (Exception e) {
            // Writing over an unparseable document would erase every saved connection
            throw new IllegalStateException(
                    "The saved Redis connections cannot be read; not changing them", e);
        }
    }

    /**
     * Unlike saveAll, a serialization failure propagates to the caller instead of being logged.
     */
    private void write(List<RedisConnectionProfile> profiles) {
        settings.set(
                PluginIds.PLUGIN_ID,
                KEY_PROFILES_JSON,
                mapper.writeValueAsString(profiles));
    }

    public synchronized RedisConnectionProfile findById(String id) {
        return loadAll().stream()
                .filter(p -> p.getId() != null && p.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    public synchronized RedisConnectionProfile add(RedisConnectionProfile profile) {
        if (profile.getId() == null || profile.getId().isBlank()) {
            // A missing or blank id gets a fresh random UUID before the profile is stored.
            profile.setId(UUID.randomUUID().toString());
        }
        // Goes through loadStrictly, so an unreadable document fails the add instead of being
        // replaced by a list holding only this profile.
        List<RedisConnectionProfile> all = loadStrictly();
        all.add(profile);
        saveAll(all);
        return profile;
    }

    public synchronized void update(RedisConnectionProfile profile) {
        List<RedisConnectionProfile> all = loadStrictly();
        // Matches by id; if none matches, nothing changes but the list is still rewritten.
        all.replaceAll(p -> p.getId() != null && p.getId().equals(profile.getId()) ? profile : p);
        saveAll(all);
    }

    public synchronized void delete(String id) {
        // Goes through loadStrictly, so an unreadable document fails the delete instead of being
        // rewritten as an empty list.
        List<RedisConnectionProfile> all = loadStrictly();
        all.removeIf(p -> p.getId() != null && p.getId().equals(id));
        saveAll(all);
    }
}
