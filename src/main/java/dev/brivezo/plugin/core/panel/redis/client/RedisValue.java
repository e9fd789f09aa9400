package dev.brivezo.plugin.core.panel.redis.client;

import java.util.List;

/**
 * A Redis value as the explorer sees it: one arm per concrete Redis type, each carrying the elements
 * that were read and the element count on the server.
 *
 * <p>The collection arms carry their elements as they came off the wire (field order, stream entries,
 * list order).
 *
 * <p>{@code Unreadable} keeps even a key whose type or contents cannot be decoded listable.
 */
public sealed interface RedisValue {

    /** The key's Redis type. */
    KeyType type();

    /** Elements (bytes for STRING) present on the server. */
    long total();

    /** Elements (bytes for STRING) carried in this instance. */
    long read();

    /** True when the server holds more than this instance carries. */
    default boolean truncated() {
        // Strictly less: a STRING read exactly to its length, or an empty collection with total 0,
        // is not truncated.
        return read() < total();
    }

    /** A HASH field: name and value. */
    record Field(byte[] name, byte[] value) {
    }

    /** A ZSET member and its score. */
    record Scored(byte[] member, double score) {
    }

    /** A STREAM entry: id and its fields in stream order. */
    record Entry(String id, List<Field> fields) {
    }

    /** A STRING value; {@code total} is the full byte length. */
    record StringValue(byte[] bytes, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.STRING;
        }

        @Override
        public long read() {
            // For STRING the unit is bytes, so a 100-byte prefix of a 1 MiB value reports read 100
            // against total 1048576.
            return bytes.length;
        }
    }

    /**
     * A HASH value: fields in the order the server returned them; total is the field count on the
     * server.
     */
    record HashValue(List<Field> fields, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.HASH;
        }

        @Override
        public long read() {
            return fields.size();
        }
    }

    /**
     * A LIST value in list order; total is the list length on the server.
     */
    record ListValue(List<byte[]> items, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.LIST;
        }

        @Override
        public long read() {
            return items.size();
        }
    }

    /**
     * A SET value; its order is whatever the server returned and carries no meaning.
     */
    record SetValue(List<byte[]> members, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.SET;
        }

        @Override
        public long read() {
            return members.size();
        }
    }

    /**
     * A ZSET value in the order read; total is the member count on the server.
     */
    record ZSetValue(List<Scored> members, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.ZSET;
        }

        @Override
        public long read() {
            return members.size();
        }
    }

    /**
     * A STREAM value; total is the entry count on the server.
     */
    record StreamValue(List<Entry> entries, long total) implements RedisValue {
        @Override
        public KeyType type() {
            return KeyType.STREAM;
        }

        @Override
        public long read() {
            return entries.size();
        }
    }

    /**
     * A key whose type or contents could not be decoded. The key stays listable; {@code typeName} is
     * the Redis {@code TYPE} string. It carries no elements.
     */
    record Unreadable(KeyType type, String typeName) implements RedisValue {
        @Override
        public long total() {
            // Zero for both counts, so an unreadable key never reports itself as truncated.
            return 0;
        }

        @Override
        public long read() {
            return 0;
        }
    }
}
