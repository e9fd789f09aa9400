package dev.brivezo.plugin.core.panel.redis.value;

import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.KeyType;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.keys.KeyNames;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The text forms of a value: the document the host shows when a key is opened, and the text a user
 * edits and that is written back.
 *
 * <p>A string is edited as its own text. The collections are edited as JSON: a hash as an object of
 * field to value, a list or set as an array of strings, a sorted set as an object of member to score.
 */
public final class ValueCodec {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ValueCodec() {
    }

    /** A value that cannot be edited; the message is a translated sentence for the user. */
    public static final class NotEditable extends Exception {
        private static final long serialVersionUID = 1L;

        public NotEditable(String message) {
            super(message);
        }
    }

    // ── document ──────────────────────────────────────────────

    /**
     * The bytes shown when a key is opened: a string's own bytes, every other readable type as JSON
     * text. Names and values that are not UTF-8 are shown as {@link KeyNames#display} writes them;
     * an unreadable value is the sentence the quick viewer shows for it.
     */
    public static byte[] document(RedisValue value) {
        if (value instanceof RedisValue.StringValue s) {
            return s.bytes();
        }
        if (value instanceof RedisValue.Unreadable) {
            return Messages.tr("qv.unreadable").getBytes(StandardCharsets.UTF_8);
        }
        JsonNode json;
        if (value instanceof RedisValue.StreamValue s) {
            ArrayNode entries = MAPPER.createArrayNode();
            for (RedisValue.Entry entry : s.entries()) {
                entries.addObject().put("id", entry.id()).set("fields", fieldsNode(entry.fields(), true));
            }
            json = entries;
        } else {
            json = tree(value, true);
        }
        return pretty(json).getBytes(StandardCharsets.UTF_8);
    }

    // ── editing ───────────────────────────────────────────────

    /** The text a user edits for {@code value}. */
    public static String toEditText(RedisValue value) throws NotEditable {
        if (!value.type().editable()) {
            throw new NotEditable(value.type() == KeyType.STREAM ? Messages.tr("edit.not.stream")
                    : Messages.tr("edit.not.type", value instanceof RedisValue.Unreadable u
                            ? String.valueOf(u.typeName()) : value.type().redisName()));
        }
        // Writing back a part of a value would drop everything that was not read.
        if (value.truncated()) {
            throw new NotEditable(Messages.tr("edit.too.large",
                    String.format(Locale.ROOT, "%,d", value.total())));
        }
        if (value instanceof RedisValue.StringValue s) {
            if (!isText(s.bytes())) {
                throw new NotEditable(Messages.tr("edit.not.text"));
            }
            return KeyNames.utf8OrNull(s.bytes());
        }
        JsonNode json = tree(value, false);
        if (json == null) {
            throw new NotEditable(Messages.tr("edit.not.text"));
        }
        return pretty(json);
    }

    /** The value a user's text stands for; text not of the type's form throws with a readable message. */
    public static RedisValue fromEditText(KeyType type, String text) {
        if (type == KeyType.STRING) {
            byte[] bytes = KeyNames.bytes(text);
            return new RedisValue.StringValue(bytes, bytes.length);
        }
        JsonNode json;
        try {
            json = MAPPER.readTree(text);
        } catch (JacksonException e) {
            throw new IllegalArgumentException(Messages.tr("edit.invalid.json", e.getOriginalMessage()), e);
        }
        switch (type) {
            case HASH -> {
                List<RedisValue.Field> fields = new ArrayList<>();
                for (Map.Entry<String, JsonNode> e : object(json, "edit.expected.hash").properties()) {
                    fields.add(new RedisValue.Field(KeyNames.bytes(e.getKey()),
                            KeyNames.bytes(string(e.getValue(), "edit.expected.hash"))));
                }
                return new RedisValue.HashValue(fields, fields.size());
            }
            case LIST, SET -> {
                if (!json.isArray()) {
                    throw new IllegalArgumentException(Messages.tr("edit.expected.array"));
                }
                List<byte[]> items = new ArrayList<>();
                for (JsonNode item : json) {
                    items.add(KeyNames.bytes(string(item, "edit.expected.array")));
                }
                return type == KeyType.LIST ? new RedisValue.ListValue(items, items.size())
                        : new RedisValue.SetValue(items, items.size());
            }
            case ZSET -> {
                List<RedisValue.Scored> members = new ArrayList<>();
                for (Map.Entry<String, JsonNode> e : object(json, "edit.expected.zset").properties()) {
                    JsonNode score = e.getValue();
                    // toEditText writes an infinite score as the string "Infinity" or "-Infinity".
                    boolean infinite = score.isString()
                            && List.of("Infinity", "-Infinity").contains(score.stringValue());
                    if (!score.isNumber() && !infinite) {
                        throw new IllegalArgumentException(Messages.tr("edit.expected.zset"));
                    }
                    members.add(new RedisValue.Scored(KeyNames.bytes(e.getKey()),
                            infinite ? Double.parseDouble(score.stringValue()) : score.doubleValue()));
                }
                return new RedisValue.ZSetValue(members, members.size());
            }
            default -> throw new IllegalArgumentException(Messages.tr("edit.not.type", type.redisName()));
        }
    }

    /** ".json" for the JSON forms and for a string holding a JSON object or array, ".txt" otherwise. */
    public static String fileExtension(KeyType type, String text) {
        if (type == KeyType.STRING) {
            return prettyJsonOrNull(text) != null ? ".json" : ".txt";
        }
        return ".json";
    }

    // ── text helpers ──────────────────────────────────────────

    /** Valid UTF-8 without control characters other than tab, CR and LF. */
    public static boolean isText(byte[] bytes) {
        String text = KeyNames.utf8OrNull(bytes);
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /** {@code text} pretty-printed when it is a JSON object or array, otherwise null. */
    public static String prettyJsonOrNull(String text) {
        if (text == null) {
            return null;
        }
        try {
            JsonNode json = MAPPER.readTree(text);
            return json.isObject() || json.isArray() ? pretty(json) : null;
        } catch (JacksonException e) {
            return null;
        }
    }

    /**
     * At most {@code cap} bytes as lines of an offset, 16 bytes in hex and their printable
     * characters ('.' for the others).
     */
    public static String hexDump(byte[] bytes, int cap) {
        int length = Math.min(bytes.length, Math.max(0, cap));
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < length; line += 16) {
            out.append(String.format(Locale.ROOT, "%08x  ", line));
            StringBuilder chars = new StringBuilder(16);
            for (int i = line; i < line + 16; i++) {
                if (i < length) {
                    int b = bytes[i] & 0xff;
                    out.append(String.format(Locale.ROOT, "%02x ", b));
                    chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(chars).append('\n');
        }
        return out.toString();
    }

    // ── internals ─────────────────────────────────────────────

    /**
     * The JSON form of a hash, list, set or sorted set. With {@code lenient} a name that is not
     * UTF-8 is shown as {@link KeyNames#display} writes it; without, such a value has no JSON form
     * and null is returned.
     */
    private static JsonNode tree(RedisValue value, boolean lenient) {
        switch (value) {
            case RedisValue.HashValue h -> {
                return fieldsNode(h.fields(), lenient);
            }
            case RedisValue.ListValue l -> {
                return arrayNode(l.items(), lenient);
            }
            case RedisValue.SetValue s -> {
                return arrayNode(s.members(), lenient);
            }
            case RedisValue.ZSetValue z -> {
                ObjectNode node = MAPPER.createObjectNode();
                for (RedisValue.Scored member : z.members()) {
                    String name = text(member.member(), lenient);
                    if (name == null) {
                        return null;
                    }
                    node.put(name, member.score());
                }
                return node;
            }
            default -> throw new IllegalArgumentException("No JSON form for " + value.type());
        }
    }

    private static ObjectNode fieldsNode(List<RedisValue.Field> fields, boolean lenient) {
        ObjectNode node = MAPPER.createObjectNode();
        for (RedisValue.Field field : fields) {
            String name = text(field.name(), lenient);
            String value = text(field.value(), lenient);
            if (name == null || value == null) {
                return null;
            }
            node.put(name, value);
        }
        return node;
    }

    private static ArrayNode arrayNode(List<byte[]> items, boolean lenient) {
        ArrayNode node = MAPPER.createArrayNode();
        for (byte[] item : items) {
            String text = text(item, lenient);
            if (text == null) {
                return null;
            }
            node.add(text);
        }
        return node;
    }

    private static String text(byte[] bytes, boolean lenient) {
        return lenient ? KeyNames.display(bytes) : KeyNames.utf8OrNull(bytes);
    }

    private static ObjectNode object(JsonNode json, String expectedKey) {
        if (!(json instanceof ObjectNode node)) {
            throw new IllegalArgumentException(Messages.tr(expectedKey));
        }
        return node;
    }

    private static String string(JsonNode json, String expectedKey) {
        if (!json.isString()) {
            throw new IllegalArgumentException(Messages.tr(expectedKey));
        }
        return json.stringValue();
    }

    private static String pretty(JsonNode json) {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json);
    }
}
