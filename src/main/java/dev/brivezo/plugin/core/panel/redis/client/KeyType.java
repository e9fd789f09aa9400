package dev.brivezo.plugin.core.panel.redis.client;

import java.util.Locale;

/**
 * Every value type Redis answers from the {@code TYPE} command, including the
 * ones this plugin cannot display. {@link #OTHER} is a type that is *not*
 * {@link #NONE}: the key exists but has no representation here (modules such as
 * RedisJSON, or types added by a distribution), and it must never be treated as
 * missing.
 */
public enum KeyType {
    STRING("string"),
    HASH("hash"),
    LIST("list"),
    SET("set"),
    ZSET("zset"),
    STREAM("stream"),
    /** Exists on the server but has no viewer/editor here. */
    OTHER(""),
    /** The key does not exist. */
    NONE("none");

    private final String redisName;

    KeyType(final String redisName) {
        this.redisName = redisName;
    }

    /** The exact name returned by {@code TYPE}, or "" for {@link #OTHER}. */
    public String redisName() {
        return redisName;
    }

    /** Resolves a {@code TYPE} reply; anything unknown is {@link #OTHER}, nil is {@link #NONE}. */
    public static KeyType of(final String typeName) {
        // A null reply counts as a missing key.
        if (typeName == null) {
            return NONE;
        }
        // ROOT locale, so lower-casing does not depend on the user's language.
        final String name = typeName.toLowerCase(Locale.ROOT);
        for (final KeyType type : values()) {
            // OTHER is skipped: its empty name would otherwise match an empty TYPE reply.
            if (type != OTHER && type.redisName.equals(name)) {
                return type;
            }
        }
        return OTHER;
    }

    /** A value of this type can be rendered by the viewer. */
    public boolean readable() {
        // NONE is unreadable because there is nothing to show, and OTHER because there is no
        // viewer for it.
        return this != OTHER && this != NONE;
    }

    /** A value of this type can be written from the editor. */
    public boolean editable() {
        // A Stream's semantic identity is its append-only entry IDs, which the
        // add/remove edit model has no representation for: saving one would
        // drop or renumber them. It opens read-only, like OTHER.
        return readable() && this != STREAM;
    }
}
