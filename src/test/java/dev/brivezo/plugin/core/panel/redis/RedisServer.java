package dev.brivezo.plugin.core.panel.redis;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import redis.clients.jedis.Jedis;

/**
 * A real redis-server on a free loopback port, started for one test class and stopped after it,
 * plus the plug-in wired to it the way the host wires it.
 */
public final class RedisServer implements AutoCloseable {

    public final int port;
    private final Process process;

    public RedisServer(String... extraArgs) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"));
        command.addAll(List.of(extraArgs));
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.ping();
                return;
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().startsWith("NOAUTH")) {
                    return;
                }
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on port " + port);
    }

    /** A client for setting up and checking data; {@code password} may be null. */
    public Jedis client(String password) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        if (password != null) {
            jedis.auth(password);
        }
        return jedis;
    }

    public RedisConnectionProfile profile(String name) {
        return RedisConnectionProfile.builder().name(name).host("127.0.0.1").port(port).separator(":").build();
    }

    /** The plug-in loaded as the host loads it, with the given settings and credential store. */
    public static RedisFilePanelPlugin plugin(BrivezoSettings settings, BrivezoCredentialStore credentials) {
        RedisFilePanelPlugin plugin = new RedisFilePanelPlugin();
        plugin.preinit(new BrivezoPluginContext(Locale.ENGLISH, settings, credentials, new BrivezoEventBus()));
        plugin.init();
        return plugin;
    }

    /** Saves the profile into the settings the way the plug-in's store does. */
    public static RedisConnectionProfile save(BrivezoSettings settings, RedisConnectionProfile profile) {
        return new ConnectionProfileStore(settings).add(profile);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
