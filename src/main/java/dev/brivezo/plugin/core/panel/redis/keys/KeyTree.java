package dev.brivezo.plugin.core.panel.redis.keys;

import dev.brivezo.plugin.core.panel.redis.client.RedisSession;
import dev.brivezo.plugin.core.panel.redis.client.Values;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Lazy hierarchical view of Redis keys in a namespace.
 *
 * <p>A level under a prefix is its child subfolders (by the next separator segment) plus the keys
 * that end exactly at that depth. Keys are grouped by the segment after the current prefix at
 * SCAN time, so opening a folder re-scans SCAN MATCH prefix* instead of filtering one
 * global key list. The scan is capped; the level reports whether it was capped (a hint to narrow
 * the prefix).
 */
public final class KeyTree {

    /** SCAN COUNT hint per iteration. */
    static final int SCAN_COUNT = 1000;

    /** A subfolder of the current level. */
    public record Folder(byte[] segment, byte[] prefix, long keys) {}

    /** One level of the tree: subfolders, leaf keys, scan stats. */
    public record Level(List<Folder> folders, List<byte[]> keys, long scanned, boolean capped, boolean cancelled) {}

    /**
     * Prefix already scanned into this level; keys outside it are ignored and it is the start of
     * every folder's full prefix.
     */
    private final byte[] prefix;
    private final byte[] separator;
    /**
     * Segment to key count. ByteBuffer keys compare by content, unlike raw byte[], so equal
     * segments merge into one folder.
     */
    private final Map<ByteBuffer, long[]> folderCounts = new LinkedHashMap<>();
    private final List<byte[]> keys = new ArrayList<>();
    /**
     * Every distinct key accepted so far, so a key that SCAN returns again is not counted twice.
     */
    private final Set<ByteBuffer> seen = new HashSet<>();
    private long scanned;

    public KeyTree(byte[] prefix, byte[] separator) {
        this.prefix = prefix == null ? new byte[0] : prefix;
        this.separator = separator;
    }

    /** Adds one scanned key (idempotent: SCAN may return a key twice across iterations). */
    public void add(byte[] key) {
        // The prefix check runs before the seen-set so non-matching keys are never remembered or
        // counted.
        if (!KeyNames.startsWith(key, prefix) || !seen.add(ByteBuffer.wrap(key))) {
            return;
        }
        scanned++;
        // Only the first separator after the prefix matters: with prefix "a:" and separator ":",
        // "a:b:c" falls in folder "b" and "a:x" is a leaf key.
        int at = KeyNames.indexOf(key, separator, prefix.length);
        if (at < 0) {
            keys.add(key);
            return;
        }
        // An empty segment is possible when a separator directly follows the prefix, e.g. "a::x",
        // which gives a folder with an empty name.
        byte[] segment = Arrays.copyOfRange(key, prefix.length, at);
        folderCounts.computeIfAbsent(ByteBuffer.wrap(segment), s -> new long[1])[0]++;
    }

    public long scanned() {
        return scanned;
    }

    /** Snapshot of the level (sorted folders and keys). */
    public Level level(boolean capped, boolean cancelled) {
        ArrayList<Folder> folders = new ArrayList<>(folderCounts.size());
        folderCounts.forEach((s, count) -> {
            // array() is the backing array of the wrapped segment, so the Folder shares it with
            // the map key.
            byte[] b = s.array();
            // The folder prefix includes the trailing separator, so opening it scans only keys
            // below that folder.
            folders.add(new Folder(b, KeyNames.concat(KeyNames.concat(prefix, b), separator), count[0]));
        });
        folders.sort((a, b) -> Values.compare(a.segment(), b.segment()));
        ArrayList<byte[]> sorted = new ArrayList<>(keys);
        sorted.sort(Values::compare);
        return new Level(folders, sorted, scanned, capped, cancelled);
    }

    // --- scanning ----------------------------------------------------------

    /**
     * Scans one level: SCAN MATCH prefix* until the cursor finishes, the cap is reached
     * or the scan is cancelled. Empty prefix -> the whole namespace is scanned.
     */
    public static Level scan(RedisSession session, int db, byte[] prefix, byte[] separator,
                             int cap, AtomicBoolean cancelled, Consumer<Long> progress) {
        KeyTree tree = new KeyTree(prefix, separator);
        // No MATCH for an empty or null prefix, so the whole namespace is scanned.
        byte[] match = prefix == null || prefix.length == 0 ? null : KeyNames.prefixPattern(prefix);
        byte[] cursor = RedisSession.START;
        boolean capped = false;
        while (true) {
            // Cancellation is checked before each round trip; a cancelled level is never reported
            // as capped.
            if (cancelled != null && cancelled.get()) {
                return tree.level(false, true);
            }
            RedisSession.ScanPage page = session.scan(db, cursor, match, SCAN_COUNT);
            for (byte[] key : page.keys()) {
                tree.add(key);
            }
            if (progress != null) {
                progress.accept(tree.scanned());
            }
            // A finished cursor wins over the cap, so a scan that ends at exactly cap keys is not
            // marked capped.
            if (page.finished()) {
                break;
            }
            // The cap is compared to distinct matching keys and checked only between pages, so the
            // result can overshoot it by up to one page.
            if (tree.scanned() >= cap) {
                capped = true;
                break;
            }
            cursor = page.cursor();
        }
        return tree.level(capped, false);
    }

    @FunctionalInterface
    public interface PageAction {
        /** Runs on one batch of keys; returns the number of affected keys. */
        long run(List<byte[]> keys);
    }

    /**
     * Streams a namespace to {@code action} one batch at a time - memory-safe counterpart of SCAN:
     * the namespace is never accumulated in memory. Returns the total affected by the action.
     */
    public static long forEachPage(RedisSession session, int db, byte[] prefix, AtomicBoolean cancelled,
                                   int batchSize, PageAction action) {
        // A batch size of zero or less becomes 1, so the subList loop always makes progress.
        int batch = Math.max(1, batchSize);
        byte[] match = KeyNames.prefixPattern(prefix);
        byte[] cursor = RedisSession.START;
        long total = 0;
        // Only the keys of one SCAN page are held at a time; total counts what the action reports,
        // not how many keys were seen.
        while (cancelled == null || !cancelled.get()) {
            RedisSession.ScanPage page = session.scan(db, cursor, match, SCAN_COUNT);
            ArrayList<byte[]> keys = new ArrayList<>(page.keys().size());
            for (byte[] key : page.keys()) {
                // Results are filtered by real prefix bytes in addition to MATCH; the glob pattern
                // alone is not relied on.
                if (KeyNames.startsWith(key, prefix)) {
                    keys.add(key);
                }
            }
            for (int from = 0; from < keys.size(); from += batch) {
                // Cancellation is also checked between batches, so a stop takes effect partway
                // through a page.
                if (cancelled != null && cancelled.get()) {
                    return total;
                }
                // The subList is a view over this page's list; the action gets at most batch keys
                // per call.
                total += action.run(keys.subList(from, Math.min(keys.size(), from + batch)));
            }
            if (page.finished()) {
                break;
            }
            cursor = page.cursor();
        }
        return total;
    }
}
