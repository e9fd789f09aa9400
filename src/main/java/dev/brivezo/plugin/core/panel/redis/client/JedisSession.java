package dev.brivezo.plugin.core.panel.redis.client;

import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.ClientSetInfoConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.Tuple;

/**
 * Jedis-backed session over a small connection pool.
 *
 * <p>Everything takes {@code byte[]} because Redis keys and values are binary and
 * text is a display concern.
 */
public final class JedisSession implements RedisSession {

    /** A connection that cannot be opened in 10s means the server is unreachable. */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    /** Longer than a key scan needs, short enough that a stuck server cannot hang
     *  a caller forever. */
    private static final int SOCKET_TIMEOUT_MILLIS = 30_000;

    /** Items per HSET/RPUSH/SADD/ZADD command when a value is rewritten. */
    private static final int WRITE_CHUNK = 1000;

    /** COUNT hint for each HSCAN/SSCAN step of a capped collection read. */
    private static final int SCAN_STEP = 500;

    /**
     * Stream range bounds: "+" is the newest ID and "-" the oldest, so XREVRANGE walks from newest
     * to oldest.
     */
    private static final byte[] STREAM_NEWEST = "+".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] STREAM_OLDEST = "-".getBytes(StandardCharsets.US_ASCII);

    private final JedisPool pool;

    private JedisSession(final JedisPool pool) {
        this.pool = pool;
    }

    /**
     * Opens a session. A blank username means password-only authentication;
     * otherwise the username and password are sent as ACL credentials.
     */
    public static JedisSession open(final RedisConnectionProfile profile, final String password) {
        final String username = profile.getUsername() == null || profile.getUsername().isBlank()
                ? null : profile.getUsername().trim();
        final DefaultJedisClientConfig config = DefaultJedisClientConfig.builder()
                .user(username).password(password)
                .ssl(profile.isTls())
                .connectionTimeoutMillis(CONNECT_TIMEOUT_MILLIS)
                .socketTimeoutMillis(SOCKET_TIMEOUT_MILLIS)
                // Shows up in CLIENT LIST so admins can tell who is connected.
                .clientName("brivezo-commander")
                // Don't send CLIENT SETINFO when a connection is opened.
                .clientSetInfoConfig(ClientSetInfoConfig.DISABLED)
                .build();
        final GenericObjectPoolConfig<Jedis> poolConfig = new GenericObjectPoolConfig<>();
        // At most 8 connections in total and 4 kept idle; idle ones may all close, since the
        // minimum is 0.
        poolConfig.setMaxTotal(8);
        poolConfig.setMaxIdle(4);
        poolConfig.setMinIdle(0);
        // A server restart or idle timeout kills pooled sockets; validate idle
        // connections every 30s so broken ones are dropped from the pool.
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofSeconds(30));
        poolConfig.setJmxEnabled(false);
        // The host is trimmed because a stray space from the connection form would break name
        // resolution.
        final HostAndPort address = new HostAndPort(profile.getHost().trim(), profile.getEffectivePort());
        return new JedisSession(new JedisPool(poolConfig, address, config));
    }

    /** Runs one command on a pooled connection pinned to {@code db}. */
    private <T> T on(final int db, final Call<T> call) {
        // The connection is returned to the pool even when the call throws.
        try (Jedis jedis = pool.getResource()) {
            // Switch only when needed: SELECT is a round trip, and pooled sockets
            // keep their current database.
            if (jedis.getDB() != db) {
                jedis.select(db);
            }
            return call.run(jedis);
        }
    }

    @FunctionalInterface
    private interface Call<T> {
        T run(Jedis jedis);
    }

    @Override
    public ServerInfo ping() {
        return on(0, jedis -> {
            // PING runs first, so bad credentials or an unreachable server fail here, before INFO
            // is tried.
            jedis.ping();
            try {
                return parseServerInfo(jedis.info("server"));
            } catch (final JedisDataException e) {
                // INFO can be renamed away on locked-down servers; that must not
                // doom a connection the credentials already proved.
                return new ServerInfo("", "");
            }
        });
    }

    /**
     * Extracts the version and mode from an {@code INFO server} reply. Only simple
     * {@code key:value} lines are read; missing fields stay empty.
     */
    static ServerInfo parseServerInfo(final String info) {
        String version = "";
        String mode = "";
        // Both LF and CRLF line ends are accepted; a null reply yields empty fields.
        for (final String line : (info == null ? "" : info).split("\r?\n")) {
            if (line.startsWith("redis_version:")) {
                version = line.substring("redis_version:".length()).trim();
            } else if (line.startsWith("redis_mode:")) {
                mode = line.substring("redis_mode:".length()).trim();
            }
        }
        return new ServerInfo(version, mode);
    }

    @Override
    public int databaseCount() {
        return on(0, jedis -> {
            try {
                final Map<String, String> config = jedis.configGet("databases");
                final String value = config.get("databases");
                final int count = value == null ? 0 : Integer.parseInt(value.trim());
                // A zero, negative or missing value falls back to 16.
                return count > 0 ? count : 16;
            } catch (final JedisDataException | NumberFormatException e) {
                // CONFIG is renameable/disableable; the universal default is 16.
                return 16;
            }
        });
    }

    @Override
    public long[] keyCounts(final int databases) {
        return on(0, jedis -> {
            try {
                return parseKeyspace(jedis.info("keyspace"), databases);
            } catch (final JedisDataException e) {
                // Without INFO every database reads as zero keys, not as an error.
                return new long[databases];
            }
        });
    }

    /**
     * Reads {@code db<N>:keys=<count>,...} lines out of an {@code INFO keyspace}
     * reply into an array indexed by database number.
     */
    static long[] parseKeyspace(final String info, final int databases) {
        // A negative count yields an empty array, not an exception.
        final long[] counts = new long[Math.max(0, databases)];
        if (info == null) {
            return counts;
        }
        for (final String line : info.split("\r?\n")) {
            final int colon = line.indexOf(':');
            final int keys = line.indexOf("keys=");
            if (!line.startsWith("db") || colon < 0 || keys < 0) {
                continue;
            }
            try {
                // For "db3:keys=12,expires=0" this is the "3" between "db" and the colon; then
                // keys+5 skips "keys=", giving 12.
                final int db = Integer.parseInt(line.substring(2, colon));
                final int end = line.indexOf(',', keys);
                final long count = Long.parseLong(
                        line.substring(keys + 5, end < 0 ? line.length() : end).trim());
                // Databases beyond the array length are ignored.
                if (db >= 0 && db < counts.length) {
                    counts[db] = count;
                }
            } catch (final NumberFormatException ignored) {
                // one unparseable line never hides the other databases
            }
        }
        return counts;
    }

    @Override
    public ScanPage scan(final int db, final byte[] cursor, final byte[] match, final int count) {
        return on(db, jedis -> {
            final ScanParams params = new ScanParams().count(count);
            if (match != null) {
                params.match(match);
            }
            final ScanResult<byte[]> result = jedis.scan(cursor, params);
            return new ScanPage(result.getCursorAsBytes(), result.getResult());
        });
    }

    @Override
    public List<KeyInfo> describe(final int db, final List<byte[]> keys) {
        // Returns early without borrowing a connection.
        if (keys.isEmpty()) {
            return List.of();
        }
        return on(db, jedis -> {
            final ArrayList<Response<String>> types = new ArrayList<>(keys.size());
            final ArrayList<Response<Long>> ttls = new ArrayList<>(keys.size());
            try (Pipeline pipeline = jedis.pipelined()) {
                for (final byte[] key : keys) {
                    types.add(pipeline.type(key));
                    ttls.add(pipeline.pttl(key));
                }
                pipeline.sync();
            }
            // Second round, because the length command depends on the type the
            // first round returned. Still one round trip per page, not per key.
            final ArrayList<Response<Long>> lengths = new ArrayList<>(keys.size());
            try (Pipeline pipeline = jedis.pipelined()) {
                for (int i = 0; i < keys.size(); i++) {
                    // Types are only known after the first sync, so this round cannot be merged
                    // with the first.
                    lengths.add(length(pipeline, KeyType.of(types.get(i).get()), keys.get(i)));
                }
                pipeline.sync();
            }
            final ArrayList<KeyInfo> infos = new ArrayList<>(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                final String typeName = types.get(i).get();
                final Response<Long> length = lengths.get(i);
                infos.add(new KeyInfo(keys.get(i), typeName, KeyType.of(typeName),
                        ttls.get(i).get(), length == null ? -1L : length.get()));
            }
            return infos;
        });
    }

    private static Response<Long> length(final Pipeline pipeline, final KeyType type, final byte[] key) {
        return switch (type) {
            case STRING -> pipeline.strlen(key);
            case HASH -> pipeline.hlen(key);
            case LIST -> pipeline.llen(key);
            case SET -> pipeline.scard(key);
            case ZSET -> pipeline.zcard(key);
            case STREAM -> pipeline.xlen(key);
            default -> null; // none of these answer a meaningful size
        };
    }

    @Override
    public RedisValue read(final int db, final byte[] key, final int itemCap, final int byteCap) {
        return on(db, jedis -> read(jedis, key, itemCap, byteCap));
    }

    private static RedisValue read(final Jedis jedis, final byte[] key, final int itemCap, final int byteCap) {
        final String typeName = jedis.type(key);
        final KeyType type = KeyType.of(typeName);
        // Caps below 1 are raised to 1, so at least one item or byte is always asked for.
        final int items = Math.max(1, itemCap);
        return switch (type) {
            case STRING -> readString(jedis, key, Math.max(1, byteCap));
            case HASH -> readHash(jedis, key, items);
            case LIST -> new RedisValue.ListValue(
                    jedis.lrange(key, 0, items - 1), jedis.llen(key));
            case SET -> readSet(jedis, key, items);
            case ZSET -> {
                final ArrayList<RedisValue.Scored> members = new ArrayList<>();
                for (final Tuple tuple : jedis.zrangeWithScores(key, 0, items - 1)) {
                    members.add(new RedisValue.Scored(tuple.getBinaryElement(), tuple.getScore()));
                }
                // The total is at least what was read, in case the key grew between the two
                // commands.
                yield new RedisValue.ZSetValue(members, Math.max(jedis.zcard(key), members.size()));
            }
            case STREAM -> readStream(jedis, key, items);
            default -> new RedisValue.Unreadable(type, typeName);
        };
    }

    private static RedisValue.StringValue readString(final Jedis jedis, final byte[] key, final int cap) {
        final long total = jedis.strlen(key);
        // GETRANGE bounds the transfer for strings longer than the cap, so the
        // read itself is limited, not just the display.
        final byte[] bytes = total <= cap
                ? jedis.get(key) : jedis.getrange(key, 0, (long) cap - 1);
        final byte[] safe = bytes == null ? new byte[0] : bytes;
        // The shown total never falls below the bytes actually read; a key deleted in between
        // gives an empty string.
        return new RedisValue.StringValue(safe, Math.max(total, safe.length));
    }

    private static RedisValue.HashValue readHash(final Jedis jedis, final byte[] key, final int cap) {
        final long total = jedis.hlen(key);
        final LinkedHashMap<ByteBuffer, byte[]> fields = new LinkedHashMap<>();
        if (total > cap) {
            // HSCAN may return duplicates and more than COUNT items; the map removes duplicates
            // and the size check stops at the cap.
            byte[] cursor = RedisSession.START;
            do {
                final ScanResult<Map.Entry<byte[], byte[]>> page =
                        jedis.hscan(key, cursor, new ScanParams().count(SCAN_STEP));
                for (final Map.Entry<byte[], byte[]> e : page.getResult()) {
                    if (fields.size() < cap) {
                        fields.put(ByteBuffer.wrap(e.getKey()), e.getValue());
                    }
                }
                cursor = page.getCursorAsBytes();
            } while (fields.size() < cap && !page(cursor).finished());
        } else {
            // At or below the cap the whole hash is fetched in one HGETALL.
            for (final Map.Entry<byte[], byte[]> e : jedis.hgetAll(key).entrySet()) {
                fields.put(ByteBuffer.wrap(e.getKey()), e.getValue());
            }
        }
        final ArrayList<RedisValue.Field> list = new ArrayList<>(fields.size());
        fields.forEach((name, value) -> list.add(new RedisValue.Field(name.array(), value)));
        // Sorted by bytes, so the order is stable whichever way the server returned the fields.
        list.sort((a, b) -> Values.compare(a.name(), b.name()));
        return new RedisValue.HashValue(list, Math.max(total, list.size()));
    }

    private static RedisValue.SetValue readSet(final Jedis jedis, final byte[] key, final int cap) {
        final long total = jedis.scard(key);
        final LinkedHashMap<ByteBuffer, byte[]> members = new LinkedHashMap<>();
        // Same capped SSCAN walk as for hashes; the map holds each member once.
        if (total > cap) {
            byte[] cursor = RedisSession.START;
            do {
                final ScanResult<byte[]> page = jedis.sscan(key, cursor, new ScanParams().count(SCAN_STEP));
                for (final byte[] member : page.getResult()) {
                    if (members.size() < cap) {
                        members.put(ByteBuffer.wrap(member), member);
                    }
                }
                cursor = page.getCursorAsBytes();
            } while (members.size() < cap && !page(cursor).finished());
        } else {
            for (final byte[] member : jedis.smembers(key)) {
                members.put(ByteBuffer.wrap(member), member);
            }
        }
        final ArrayList<byte[]> list = new ArrayList<>(members.values());
        list.sort(Values::compare);
        return new RedisValue.SetValue(list, Math.max(total, list.size()));
    }

    /**
     * Wraps a cursor only to reuse ScanPage.finished() for the end test.
     */
    private static ScanPage page(final byte[] cursor) {
        return new ScanPage(cursor, List.of());
    }

    private static RedisValue.StreamValue readStream(final Jedis jedis, final byte[] key, final int cap) {
        final long total = jedis.xlen(key);
        final ArrayList<RedisValue.Entry> entries = new ArrayList<>();
        // Newest first, bounded the same way every other collection read is.
        for (final Object raw : jedis.xrevrange(key, STREAM_NEWEST, STREAM_OLDEST, cap)) {
            // Malformed entries are skipped, not fatal; an entry needs an ID and its field list.
            if (!(raw instanceof List<?> entry) || entry.size() < 2 || !(entry.get(0) instanceof byte[] id)) {
                continue;
            }
            final ArrayList<RedisValue.Field> fields = new ArrayList<>();
            if (entry.get(1) instanceof List<?> flat) {
                // Fields come as a flat name,value list; a trailing unpaired item is ignored.
                for (int i = 0; i + 1 < flat.size(); i += 2) {
                    if (flat.get(i) instanceof byte[] name && flat.get(i + 1) instanceof byte[] value) {
                        fields.add(new RedisValue.Field(name, value));
                    }
                }
            }
            entries.add(new RedisValue.Entry(new String(id, StandardCharsets.US_ASCII), fields));
        }
        return new RedisValue.StreamValue(entries, Math.max(total, entries.size()));
    }

    @Override
    public long delete(final int db, final List<byte[]> keys) {
        if (keys.isEmpty()) {
            return 0L;
        }
        // UNLINK (Redis 4+) reclaims memory in a background thread; fall back
        // to DEL on servers that reject it.
        return on(db, jedis -> {
            final byte[][] array = keys.toArray(byte[][]::new);
            try {
                return jedis.unlink(array);
            } catch (final JedisDataException old) {
                // Any data error on UNLINK, not only an unknown command, leads to one retry with
                // DEL.
                return jedis.del(array);
            }
        });
    }

    @Override
    public WriteResult replace(final int db, final byte[] key, final RedisValue expected,
            final RedisValue value, final boolean force) {
        // Rejected before any connection is taken, so nothing is deleted for a value that cannot
        // be rewritten.
        if (!value.type().editable()) {
            throw new IllegalArgumentException("Cannot write a " + value.type().redisName() + " value");
        }
        return on(db, jedis -> {
            // Optimistic lock first: re-read the key under WATCH and compare, so
            // edits by another writer are caught.
            // `force` skips it when a simpler rule is wanted: the last write wins.
            final boolean guarded = !force && expected != null;
            if (guarded) {
                // WATCH is issued before the re-read, so a change made after the compare still
                // aborts EXEC.
                jedis.watch(key);
            }
            try {
                if (guarded) {
                    // Compare with the same bounds the value was read under: for
                    // partial reads a longer capture would compare old stored
                    // items against the new ones at the same indices and report
                    // CHANGED on every save.
                    final int cap = (int) Math.min(Integer.MAX_VALUE - 1L, expected.read()) + 1;
                    final RedisValue current = read(jedis, key, cap, cap);
                    if (!Values.sameContent(current, expected)) {
                        // The watch is dropped so the pooled connection is returned clean.
                        jedis.unwatch();
                        return WriteResult.CHANGED;
                    }
                }
                // Capture the TTL and restore it: del-then-recreate must not
                // silently turn an expiring key into a permanent one.
                final long ttl = jedis.pttl(key);
                final Transaction tx = jedis.multi();
                // DEL comes first in the transaction, so the new content replaces the old and
                // nothing from it survives.
                tx.del(key);
                write(tx, key, value);
                if (ttl > 0) {
                    tx.pexpire(key, ttl);
                }
                final List<Object> results = tx.exec();
                // A failed watch surfaces as a null reply from EXEC.
                return results == null ? WriteResult.CHANGED : WriteResult.WRITTEN;
            } catch (final RuntimeException e) {
                try {
                    if (guarded) {
                        jedis.unwatch();
                    }
                } catch (final RuntimeException ignored) {
                    // the connection is already broken; the original failure matters
                }
                // The original failure is rethrown after the cleanup attempt.
                throw e;
            }
        });
    }

    /**
     * Queues the commands that recreate {@code value} inside a transaction.
     * Collections are sent in commands of at most {@link #WRITE_CHUNK} items.
     */
    private static void write(final Transaction tx, final byte[] key, final RedisValue value) {
        switch (value) {
            case RedisValue.StringValue s -> tx.set(key, s.bytes());
            case RedisValue.HashValue h -> {
                // A new map is started per chunk, since the queued command may still refer to the
                // old one.
                HashMap<byte[], byte[]> chunk = new HashMap<>();
                for (final RedisValue.Field field : h.fields()) {
                    chunk.put(field.name(), field.value());
                    if (chunk.size() == WRITE_CHUNK) {
                        tx.hset(key, chunk);
                        chunk = new HashMap<>();
                    }
                }
                if (!chunk.isEmpty()) {
                    tx.hset(key, chunk);
                }
            }
            case RedisValue.ListValue l -> {
                for (final List<byte[]> chunk : chunks(l.items())) {
                    tx.rpush(key, chunk.toArray(byte[][]::new));
                }
            }
            case RedisValue.SetValue s -> {
                for (final List<byte[]> chunk : chunks(s.members())) {
                    tx.sadd(key, chunk.toArray(byte[][]::new));
                }
            }
            case RedisValue.ZSetValue z -> {
                HashMap<byte[], Double> chunk = new HashMap<>();
                for (final RedisValue.Scored member : z.members()) {
                    chunk.put(member.member(), member.score());
                    if (chunk.size() == WRITE_CHUNK) {
                        tx.zadd(key, chunk);
                        chunk = new HashMap<>();
                    }
                }
                if (!chunk.isEmpty()) {
                    tx.zadd(key, chunk);
                }
            }
            // STREAM and unreadable types never reach here after the editable() check; this guards
            // direct calls.
            default -> throw new IllegalArgumentException("Cannot write " + value.type());
        }
    }

    private static List<List<byte[]>> chunks(final List<byte[]> items) {
        final ArrayList<List<byte[]>> chunks = new ArrayList<>();
        for (int i = 0; i < items.size(); i += WRITE_CHUNK) {
            // The sublists are views of items, so items must not change until the transaction has
            // been queued.
            chunks.add(items.subList(i, Math.min(items.size(), i + WRITE_CHUNK)));
        }
        return chunks;
    }

    @Override
    public void close() {
        pool.close();
    }
}
