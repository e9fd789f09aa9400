package dev.brivezo.plugin.core.panel.redis.client;

import java.util.List;

/**
 * Synchronous access to one Redis server.
 *
 * <p>Nothing here interprets the bytes beyond what the commands need.
 */
public interface RedisSession extends AutoCloseable {

    /** The first cursor of a scan. SCAN's cursor is opaque; the zero it starts and
     *  ends at is the only value this plugin needs to know. */
    byte[] START = "0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    /** Command: PING (+ INFO server) — verifies the connection and the credentials. */
    ServerInfo ping();

    /** Command: CONFIG GET databases, falling back to 16 (the universal default)
     *  on servers where CONFIG is renamed or disabled. */
    int databaseCount();

    /** Command: INFO keyspace — key count per database, indexed by number
     *  (length {@code databases}). A database absent from the reply holds no
     *  keys. */
    long[] keyCounts(int databases);

    /**
     * Command: SCAN cursor [MATCH pattern] COUNT n; the pattern is skipped when
     * null. Returns one page.
     */
    ScanPage scan(int db, byte[] cursor, byte[] pattern, int count);

    /**
     * Per-key details for one page of keys, batched through a pipeline: one call
     * sends TYPE + PTTL for every key, a second one sends the length command that
     * the type implies. Two round trips per page instead of three per key.
     */
    List<KeyInfo> describe(int db, List<byte[]> keys);

    /**
     * Reads the value's content, capped: at most {@code itemCap} members for
     * collections and {@code byteCap} bytes for a string. {@link RedisValue}
     * records carry the real total so the viewer can say what was truncated.
     */
    RedisValue read(int db, byte[] key, int itemCap, int byteCap);

    /**
     * Command: UNLINK for the given keys, falling back to DEL when the server
     * rejects UNLINK.
     *
     * @return number of keys actually removed
     */
    long delete(int db, List<byte[]> keys);

    /**
     * Replaces the whole value: MULTI { DEL key; RPUSH/HSET/SADD/ZADD/SET … }.
     * The key's TTL (PTTL) is read before the transaction and re-applied with
     * PEXPIRE inside it, so a rewritten value does not silently lose its expiry.
     *
     * <p>When {@code force} is false, the key is WATCHed and re-read: if its
     * content no longer matches {@code expected} (another program changed it),
     * nothing is written and {@link WriteResult#CHANGED} is returned. When
     * {@code force} is true the guard is skipped and the write always runs.
     */
    WriteResult replace(int db, byte[] key, RedisValue expected, RedisValue value, boolean force);

    @Override
    void close();

    /** Server identity read from INFO server: the version and the mode — both
     *  empty when INFO is renamed or disabled. */
    record ServerInfo(String version, String mode) {
    }

    /** One SCAN page: the cursor to continue from ({@code "0"} when the scan is
     *  complete) and the keys found in it. */
    record ScanPage(byte[] cursor, List<byte[]> keys) {
        public boolean finished() {
            // Null also counts as finished, so a missing cursor ends a scan loop instead of
            // restarting it.
            return cursor == null || (cursor.length == 1 && cursor[0] == '0');
        }
    }

    /** Outcome of {@link #replace}: {@code CHANGED} when the optimistic lock failed. */
    enum WriteResult {
        /**
         * CHANGED means nothing was written; the caller may retry with force.
         */
        WRITTEN, CHANGED
    }
}
