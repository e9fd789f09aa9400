package dev.brivezo.plugin.core.panel.redis.client;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Content comparison of values.
 *
 * <p>The collection values keep their elements in wire order — a set's order is whatever the server
 * returned — so sets and hashes are compared here regardless of order rather than by comparing lists.
 */
public final class Values {

    private Values() {
    }

    /**
     * True when the two values carry the same counts and the same elements. Sets and hashes are
     * compared regardless of order; lists and sorted sets in order. Streams never compare equal.
     */
    public static boolean sameContent(RedisValue a, RedisValue b) {
        // Equal counts are checked first, so the per-element helpers below can index both lists by
        // a's size without going out of bounds.
        if (a == null || b == null || a.type() != b.type() || a.total() != b.total() || a.read() != b.read()) {
            return false;
        }
        return switch (a) {
            // The casts cannot fail: the type check above guarantees b is the same arm as a.
            case RedisValue.StringValue s -> Arrays.equals(s.bytes(), ((RedisValue.StringValue) b).bytes());
            case RedisValue.ListValue l -> sameItems(l.items(), ((RedisValue.ListValue) b).items());
            // ByteBuffer compares by content, unlike byte[], which is why members are wrapped
            // before going into a set.
            case RedisValue.SetValue s -> asSet(s.members()).equals(asSet(((RedisValue.SetValue) b).members()));
            case RedisValue.HashValue h ->
                    asMap(h.fields()).equals(asMap(((RedisValue.HashValue) b).fields()));
            case RedisValue.ZSetValue z -> sameScored(z.members(), ((RedisValue.ZSetValue) b).members());
            // Streams and Unreadable land here, so two of them never compare equal even when
            // identical.
            default -> false;
        };
    }

    private static boolean sameItems(List<byte[]> a, List<byte[]> b) {
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    private static boolean sameScored(List<RedisValue.Scored> a, List<RedisValue.Scored> b) {
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i).member(), b.get(i).member())
                    || Double.compare(a.get(i).score(), b.get(i).score()) != 0) return false;
        }
        return true;
    }

    private static HashSet<ByteBuffer> asSet(List<byte[]> members) {
        var set = new HashSet<ByteBuffer>();
        for (var member : members) set.add(ByteBuffer.wrap(member));
        return set;
    }

    private static Map<ByteBuffer, ByteBuffer> asMap(List<RedisValue.Field> fields) {
        var map = new HashMap<ByteBuffer, ByteBuffer>();
        // A repeated field name keeps its last value, so duplicates collapse and two hashes can
        // match despite different field lists.
        for (var f : fields) map.put(ByteBuffer.wrap(f.name()), ByteBuffer.wrap(f.value()));
        return map;
    }

    /** Lexicographic byte comparison, so ordering is by raw bytes, not charset-decoded names. */
    public static int compare(byte[] a, byte[] b) {
        // Unsigned, so byte 0xFF sorts after 0x7F; a shorter array that is a prefix of the other
        // sorts first.
        return Arrays.compareUnsigned(a, b);
    }
}
