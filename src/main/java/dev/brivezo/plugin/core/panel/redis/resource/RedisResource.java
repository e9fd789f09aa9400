/*
 * Builds each explorer tree row through the static factories, which stamp its kind, profile id,
 * database, byte name or prefix, a uuid under the fixed scheme, a display path, a name, a folder
 * flag and the metadata columns (Name, Type, Size, TTL, Keys, Address). A key row can only fetch
 * its value after a ValueReader is bound with withReader; readValue and openInputStream both go
 * through that reader, with openInputStream using the larger document caps. The static sizeText,
 * ttlText and humanSize helpers format the Size and TTL columns, and the quick-view panel also
 * uses them for its header and status line.
 */
package dev.brivezo.plugin.core.panel.redis.resource;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.KeyInfo;
import dev.brivezo.plugin.core.panel.redis.client.KeyType;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.keys.KeyNames;
import dev.brivezo.plugin.core.panel.redis.keys.KeyTree;
import dev.brivezo.plugin.core.panel.redis.value.ValueCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serial;
import java.nio.file.OpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * One row in the Redis explorer tree: the root, a connection, a database, a
 * key-namespace folder, a key, or a limit marker.
 *
 * <p>The value reader is transient; a key must be bound with
 * {@link #withReader(ValueReader)} before its value can be read.
 */
public final class RedisResource extends BrivezoResource {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Every uuid starts with this scheme, then profile id and db, then "/f/", "/k/" or "/#limit/"
     * plus the encoded bytes. A folder, a key and a limit marker with the same bytes therefore get
     * distinct ids.
     */
    private static final String SCHEME = "redis-explorer://";

    /** Fetch caps for opening a key as a document. */
    public static final int DOCUMENT_ITEMS = 10_000;
    /**
     * 16 << 20 is 16,777,216 bytes. Both document caps are well above the quick view's 1,000 items
     * and 1 << 20 bytes, because a document shows the whole value.
     */
    public static final int DOCUMENT_BYTES = 16 << 20;

    private final ResourceKind kind;
    private String profileId;
    /**
     * -1 marks rows with no database: the root and connection rows.
     */
    private int db = -1;
    /**
     * Stays null for the root and connection rows; getBytes turns that into an empty array.
     */
    private byte[] bytes;
    private KeyType keyType;
    private String typeName;
    /**
     * A negative value renders as an empty TTL column through ttlText.
     */
    private long ttlMillis = -1;
    private boolean readOnly;
    /** A folder whose key count is a lower bound. */
    private boolean countPartial;
    /** Fetches this key's value. Transient: present once bound. */
    private transient ValueReader reader;

    private RedisResource(ResourceKind kind) {
        super(null);
        this.kind = kind;
    }

    public ResourceKind getKind() {
        return kind;
    }

    public String getProfileId() {
        return profileId;
    }

    public int getDb() {
        return db;
    }

    /** The key name for keys; the folder's full prefix for folders; empty when unset. */
    public byte[] getBytes() {
        // Returns a new empty array when unset; otherwise it returns the stored array itself, not
        // a copy.
        return bytes == null ? new byte[0] : bytes;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getTypeName() {
        return typeName;
    }

    /** Milliseconds to expiry at listing time; -1 unless set from the key's info. */
    public long getTtlMillis() {
        return ttlMillis;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * {@code true} when this folder's key count is a lower bound, so the real
     * count may be larger than {@link #getLength()}.
     */
    public boolean isCountPartial() {
        return countPartial;
    }

    /** Whether this row is a Redis key. */
    public boolean isKey() {
        return kind == ResourceKind.KEY;
    }

    /** Binds this key to the reader that fetches its value. */
    public RedisResource withReader(ValueReader valueReader) {
        this.reader = valueReader;
        return this;
    }

    /** Whether this key can currently be fetched. */
    public boolean canRead() {
        // Only key rows set keyType, so folders, databases and markers always answer false here.
        return reader != null && keyType != null && keyType.readable();
    }

    /** Fetches this key's value, bounded by the given caps. */
    public RedisValue readValue(int maxItems, int maxBytes) throws Exception {
        // A missing reader is reported as an IOException instead of a NullPointerException, so
        // callers can show the message.
        if (reader == null) {
            throw new IOException("This key is no longer connected to its server.");
        }
        return reader.read(this, maxItems, maxBytes);
    }

    /** Opens a key as its value rendered into a document. */
    @Override
    public InputStream openInputStream(OpenOption... options) throws Exception {
        if (!isKey()) {
            // Rows that are not keys keep the base class behaviour.
            return super.openInputStream(options);
        }
        // The whole rendered document is built in memory before the stream is returned; its size
        // is bounded only by the document caps.
        return new ByteArrayInputStream(
                ValueCodec.document(readValue(DOCUMENT_ITEMS, DOCUMENT_BYTES)));
    }

    @FunctionalInterface
    public interface ValueReader {
        RedisValue read(RedisResource key, int maxItems, int maxBytes) throws Exception;
    }

    public static RedisResource explorerRoot() {
        RedisResource r = new RedisResource(ResourceKind.EXPLORER_ROOT);
        // The root's uuid and path are the bare scheme, and every other uuid extends it.
        r.setUuid(SCHEME);
        r.setFullPath(SCHEME);
        r.setName("Redis Explorer");
        r.setFolder(true);
        return r;
    }

    public static RedisResource connection(RedisConnectionProfile profile) {
        RedisResource r = new RedisResource(ResourceKind.CONNECTION);
        r.profileId = profile.getId();
        r.readOnly = profile.isReadOnly();
        r.setUuid(SCHEME + profile.getId());
        r.setFullPath(profile.getName());
        r.setName(profile.getName());
        r.setFolder(true);
        r.getMetadata().put("Name", profile.getName());
        r.getMetadata().put("Address", profile.getDisplayTarget());
        return r;
    }

    public static RedisResource database(String profileId, int db, boolean readOnly) {
        RedisResource r = new RedisResource(ResourceKind.DATABASE);
        r.profileId = profileId;
        r.db = db;
        r.readOnly = readOnly;
        // An empty prefix lets the database row stand as the root prefix for its key namespace.
        r.bytes = new byte[0];
        r.setUuid(SCHEME + profileId + "/" + db);
        r.setFullPath("db" + db);
        r.setName("db" + db);
        r.setFolder(true);
        r.getMetadata().put("Name", "db" + db);
        return r;
    }

    /** A database whose card shows its key count. */
    public static RedisResource database(String profileId, int db, boolean readOnly, long keys) {
        RedisResource r = database(profileId, db, readOnly);
        r.setLength(keys);
        r.getMetadata().put("Keys",
                keys > 0 ? String.format(Locale.ROOT, "%,d", keys) : "");
        return r;
    }

    /** A namespace folder, carrying the subtree key count the scan already paid for. */
    public static RedisResource folder(String profileId, int db, boolean readOnly,
            KeyTree.Folder folder, boolean countPartial) {
        RedisResource r = folder(profileId, db, readOnly, folder.prefix(),
                KeyNames.display(folder.segment()));
        // The length holds the subtree key count already gathered by the scan, so it is not
        // counted again.
        r.setLength(folder.keys());
        r.countPartial = countPartial;
        String count = String.format(Locale.ROOT, "%,d", folder.keys());
        // A partial count always uses the lower-bound message; otherwise exactly 1 picks the
        // singular form. For example, 1234 keys becomes the plural text with "1,234".
        r.getMetadata().put("Size",
                countPartial ? Messages.tr("size.keys.partial", count)
                        : (folder.keys() == 1 ? Messages.tr("size.keys.one") : Messages.tr("size.keys.many", count)));
        return r;
    }

    public static RedisResource folder(String profileId, int db, boolean readOnly,
            byte[] prefix, String segmentName) {
        RedisResource r = new RedisResource(ResourceKind.FOLDER);
        r.profileId = profileId;
        r.db = db;
        r.readOnly = readOnly;
        r.bytes = prefix;
        // An empty segment, such as the part between "a::" separators, gets a localized
        // placeholder so the row still has a visible name.
        String name = segmentName.isEmpty() ? Messages.tr("name.empty") : segmentName;
        // Base64 URL-safe encoding without padding keeps arbitrary key bytes, including '/', from
        // breaking the uuid's path structure; "a:" encodes as "YTo".
        r.setUuid(SCHEME + profileId + "/" + db + "/f/" + encode(prefix));
        r.setFullPath("db" + db + "/" + KeyNames.display(prefix));
        r.setName(name);
        r.setFolder(true);
        r.getMetadata().put("Name", name);
        // Folders get blank Type and TTL entries so those columns exist but stay empty.
        r.getMetadata().put("Type", "");
        r.getMetadata().put("TTL", "");
        return r;
    }

    public static RedisResource key(String profileId, int db, boolean readOnly,
            byte[] prefix, KeyInfo info) {
        RedisResource r = new RedisResource(ResourceKind.KEY);
        r.profileId = profileId;
        r.db = db;
        r.readOnly = readOnly;
        r.bytes = info.key();
        r.keyType = info.type();
        r.typeName = info.typeName();
        r.ttlMillis = info.ttlMillis();
        // The prefix is stripped only when the key actually starts with it. With prefix "user:",
        // key "user:42" shows as "42", while a key outside the prefix keeps its full name.
        int from = prefix != null && KeyNames.startsWith(info.key(), prefix)
                ? prefix.length : 0;
        String name = KeyNames.display(Arrays.copyOfRange(info.key(), from, info.key().length));
        if (name.isEmpty()) {
            name = Messages.tr("name.empty");
        }
        r.setUuid(SCHEME + profileId + "/" + db + "/k/" + encode(info.key()));
        r.setFullPath("db" + db + "/" + KeyNames.display(info.key()));
        r.setName(name);
        r.setFolder(false);
        // A negative length is stored as 0 here, but the Size column gets the raw value, so
        // sizeText leaves it blank.
        r.setLength(Math.max(0L, info.length()));
        r.getMetadata().put("Name", name);
        // OTHER types show the server's raw type name; String.valueOf turns a null name into the
        // text "null" instead of throwing.
        r.getMetadata().put("Type",
                info.type() == KeyType.OTHER ? String.valueOf(info.typeName()) : info.type().redisName());
        r.getMetadata().put("Size", sizeText(info.type(), info.length()));
        r.getMetadata().put("TTL", ttlText(info.ttlMillis()));
        return r;
    }

    public static RedisResource limitMarker(String profileId, int db, byte[] prefix, String text) {
        RedisResource r = new RedisResource(ResourceKind.LIMIT_MARKER);
        r.profileId = profileId;
        r.db = db;
        r.bytes = prefix;
        r.setUuid(SCHEME + profileId + "/" + db + "/#limit/" + encode(prefix));
        r.setFullPath("");
        r.setName(text);
        r.setFolder(false);
        // Marking the row unreadable keeps this status row from being opened like a key.
        r.setReadable(false);
        r.getMetadata().put("Name", text);
        return r;
    }

    /** The ".." listing entry pointing back to {@code parent}. */
    public static RedisResource parentEntry(RedisResource parent) {
        // The entry reuses the parent's kind and uuid, so it resolves to the same node under the
        // name "..". keyType, ttl, metadata and reader are not copied.
        RedisResource r = new RedisResource(parent.kind);
        r.profileId = parent.profileId;
        r.db = parent.db;
        r.readOnly = parent.readOnly;
        r.bytes = parent.bytes;
        r.countPartial = parent.countPartial;
        r.setUuid(parent.getUuid());
        r.setFullPath(parent.getFullPath());
        r.setName("..");
        r.setFolder(true);
        return r;
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** "1,234 fields", "56.2 KB", "3 items"... depending on type. */
    public static String sizeText(KeyType type, long length) {
        // A negative length means the size is unknown and yields a blank column.
        if (length < 0) {
            return "";
        }
        String count = String.format(Locale.ROOT, "%,d", length);
        return switch (type) {
            // For strings the length is a byte count, so it is shown as a size rather than a
            // count.
            case STRING -> humanSize(length);
            case HASH -> length == 1 ? Messages.tr("size.fields.one") : Messages.tr("size.fields.many", count);
            case LIST -> length == 1 ? Messages.tr("size.items.one") : Messages.tr("size.items.many", count);
            case SET, ZSET -> length == 1 ? Messages.tr("size.members.one") : Messages.tr("size.members.many", count);
            case STREAM -> length == 1 ? Messages.tr("size.entries.one") : Messages.tr("size.entries.many", count);
            default -> "";
        };
    }

    /** "2h 5m", "9m 10s", "45s" ... */
    public static String ttlText(long millis) {
        if (millis < 0) {
            return "";
        }
        // Rounds up to whole seconds, so 1 ms shows as "1s" and 0 as "0s". Larger units truncate:
        // 7,500,000 ms is 7,500 s, which is 125 min and shows as "2h 5m".
        long seconds = (millis + 999) / 1000;
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m " + (seconds % 60) + "s";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h " + (minutes % 60) + "m";
        }
        // For example, 90,000,000 ms is 1,500 min, or 25 h, which shows as "1d 1h"; days are the
        // largest unit.
        return (hours / 24) + "d " + (hours % 24) + "h";
    }

    public static String humanSize(long bytes) {
        // Values under 1024 are shown as exact bytes without a decimal.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Because bytes is at least 1024 here, the loop runs at least once, so unit never stays at
        // -1. It divides by 1024 until the value is under 1024 or TB is reached; 57,549 bytes
        // becomes "56.2 KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
