package dev.brivezo.plugin.core.panel.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.panel.redis.client.ErrorText;
import dev.brivezo.plugin.core.panel.redis.client.JedisSession;
import dev.brivezo.plugin.core.panel.redis.client.RedisSession;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionRegistry;
import dev.brivezo.plugin.core.panel.redis.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connecting to a server that asks for a password: stored secrets, prompts, remembering. */
class SecretsTest {

    private static final String SECRET = "s3cret";

    private static RedisServer server;

    private BrivezoCredentialStore credentials;
    private CredentialStore stored;
    private RedisConnectionProfile profile;
    private RedisFilePanelPlugin plugin;
    /** The prompts shown, in order. */
    private final List<String> prompts = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new RedisServer("--requirepass", SECRET);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @BeforeEach
    void load() {
        BrivezoSettings settings = new BrivezoSettings();
        credentials = new BrivezoCredentialStore();
        stored = new CredentialStore(credentials);
        RedisConnectionProfile unsaved = server.profile("locked");
        unsaved.setAuth(true);
        profile = RedisServer.save(settings, unsaved);
        plugin = RedisServer.plugin(settings, credentials);
    }

    @AfterEach
    void unload() {
        plugin.unload();
    }

    /** Answers every prompt with {@code answer}, recording the prompt text. */
    private void answer(RedisFilePanelPlugin.SecretPrompt answer) {
        plugin.secretPrompter = prompt -> {
            prompts.add(prompt);
            return answer;
        };
    }

    private int openConnection() {
        return plugin.openResource(RedisResource.connection(profile), null).getEntries().size();
    }

    @Test
    void storedSecretIsUsedWithoutPrompt() {
        stored.savePassword(profile.getId(), SECRET.toCharArray());
        answer(null);
        assertEquals(17, openConnection());
        assertTrue(prompts.isEmpty());
    }

    @Test
    void refusedStoredSecretPromptsAgainAndRemembersTheTypedOne() {
        stored.savePassword(profile.getId(), "old".toCharArray());
        answer(new RedisFilePanelPlugin.SecretPrompt(SECRET, true));
        assertEquals(17, openConnection());
        assertEquals(List.of("The stored password for locked was refused. Password:"), prompts);
        assertEquals(SECRET, stored.loadPassword(profile.getId()));
    }

    @Test
    void typedSecretWithoutRememberForgetsTheStoredOne() {
        stored.savePassword(profile.getId(), "old".toCharArray());
        answer(new RedisFilePanelPlugin.SecretPrompt(SECRET, false));
        assertEquals(17, openConnection());
        assertFalse(stored.hasPassword(profile.getId()));
    }

    @Test
    void cancelledPromptListsNothing() {
        answer(null);
        assertEquals(0, openConnection());
        assertEquals(List.of("Password for locked:"), prompts);
    }

    @Test
    void testConnectionReportsVersionAndRefusals() throws Exception {
        try (RedisSession session = JedisSession.open(profile, SECRET)) {
            RedisSession.ServerInfo info = session.ping();
            assertFalse(info.version().isBlank());
            assertEquals("standalone", info.mode());
        }
        try (RedisSession session = JedisSession.open(profile, "wrong")) {
            assertTrue(ErrorText.isAuthenticationFailure(assertThrows(RuntimeException.class, session::ping)));
        }
        assertThrows(UnsupportedOperationException.class,
                () -> ConnectionRegistry.checkSupported(new RedisSession.ServerInfo("7.2.0", "cluster")));
    }
}
