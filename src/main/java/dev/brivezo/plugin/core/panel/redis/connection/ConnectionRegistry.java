package dev.brivezo.plugin.core.panel.redis.connection;

import dev.brivezo.plugin.core.panel.redis.client.JedisSession;
import dev.brivezo.plugin.core.panel.redis.client.RedisSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of currently connected Redis sessions, keyed by profile id.
 * Thread-safe: one RedisSession per profile, reused across panels.
 */
public final class ConnectionRegistry {

    private final Map<String, RedisSession> sessions = new ConcurrentHashMap<>();
    /**
     * One monitor per profile id; entries are never removed, so the same object is returned for
     * the life of the registry.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final SessionFactory factory;

    public ConnectionRegistry() {
        this(JedisSession::open);
    }

    public ConnectionRegistry(SessionFactory factory) {
        this.factory = factory;
    }

    /** The open session for the profile, or null when not connected. */
    public RedisSession get(String profileId) {
        return sessions.get(profileId);
    }

    public boolean isConnected(String profileId) {
        return sessions.containsKey(profileId);
    }

    /**
     * The monitor a session is opened under. Phases that start before or run outside
     * {@link #connect} have to take the same monitor, or connecting could install a session
     * underneath one of them.
     */
    public Object lockFor(String profileId) {
        return locks.computeIfAbsent(profileId, id -> new Object());
    }

    /**
     * Opens and registers a session once the server has answered a PING.
     *
     * <p>The probe runs under the profile's lock, so two concurrent connects to one server cannot
     * both end up with their own session.
     */
    public RedisSession connect(RedisConnectionProfile profile, String password) throws Exception {
        synchronized (lockFor(profile.getId())) {
            // Checked again inside the lock so a second caller reuses the session the first one
            // registered.
            RedisSession existing = sessions.get(profile.getId());
            if (existing != null) {
                return existing;
            }
            RedisSession session = open(profile, password);
            try {
                // a profile pointed at a cluster node must fail here, in the probe, not after the
                // connection has "succeeded"
                checkSupported(session.ping());
            } catch (RuntimeException e) {
                // The unsupported session is closed before rethrowing so it is not leaked; checked
                // exceptions from ping are not caught here.
                session.close();
                throw e;
            }
            // Registered only after the probe passes, so get and isConnected never see an
            // unsupported session.
            sessions.put(profile.getId(), session);
            return session;
        }
    }

    /**
     * The server must be a standalone node or a replica: everything Redis Explorer does operates
     * node-by-node, and a cluster node silently answers only for its own slot range.
     */
    public static void checkSupported(RedisSession.ServerInfo info) {
        // A null info, or any mode other than cluster, is accepted.
        if (info != null && "cluster".equalsIgnoreCase(info.mode())) {
            throw new UnsupportedOperationException(
                    "This server is a Redis Cluster node; Redis Explorer browses standalone servers and replicas.");
        }
    }

    /** Opens a session without registering it. */
    public RedisSession open(RedisConnectionProfile profile, String password) throws Exception {
        return factory.open(profile, password);
    }

    public void disconnect(String profileId) {
        // Removed before closing, so concurrent callers stop seeing the session before it shuts
        // down.
        RedisSession session = sessions.remove(profileId);
        if (session != null) session.close();
    }

    public void disconnectAll() {
        // ConcurrentHashMap's key view tolerates removal during iteration.
        sessions.keySet().forEach(this::disconnect);
    }

    /** Opens a session for a profile and password. */
    @FunctionalInterface
    public interface SessionFactory {
        RedisSession open(RedisConnectionProfile profile, String password) throws Exception;
    }
}
