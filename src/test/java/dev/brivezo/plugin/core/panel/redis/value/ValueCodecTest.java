package dev.brivezo.plugin.core.panel.redis.value;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.KeyType;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.client.Values;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValueCodecTest {

    private static byte[] b(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void editTextRoundTripsEveryEditableType() throws Exception {
        List<RedisValue> values = List.of(
                new RedisValue.StringValue(b("{\"a\":1}"), 7),
                new RedisValue.HashValue(List.of(new RedisValue.Field(b("f"), b("line\nnext"))), 1),
                new RedisValue.ListValue(List.of(b("x"), b("x"), b("é")), 3),
                new RedisValue.SetValue(List.of(b("m"), b("n")), 2),
                new RedisValue.ZSetValue(List.of(new RedisValue.Scored(b("m"), 1.5),
                        new RedisValue.Scored(b("top"), Double.POSITIVE_INFINITY),
                        new RedisValue.Scored(b("low"), Double.NEGATIVE_INFINITY)), 3));
        for (RedisValue value : values) {
            String text = ValueCodec.toEditText(value);
            assertTrue(Values.sameContent(value, ValueCodec.fromEditText(value.type(), text)), text);
            assertEquals(".json", ValueCodec.fileExtension(value.type(), text));
        }
        assertEquals(".txt", ValueCodec.fileExtension(KeyType.STRING, "plain"));
    }

    @Test
    void valuesWithoutAFaithfulTextAreNotEditable() {
        List<RedisValue> values = List.of(
                new RedisValue.StringValue(b("part"), 100),
                new RedisValue.StringValue(new byte[] {0, (byte) 0xff}, 2),
                new RedisValue.ListValue(List.of(new byte[] {(byte) 0xc3}), 1),
                new RedisValue.StreamValue(List.of(), 0),
                new RedisValue.Unreadable(KeyType.OTHER, "ReJSON-RL"));
        for (RedisValue value : values) {
            ValueCodec.NotEditable e = assertThrows(ValueCodec.NotEditable.class, () -> ValueCodec.toEditText(value));
            assertFalse(e.getMessage().contains("edit."), e.getMessage());
        }
    }

    @Test
    void editTextOfTheWrongFormIsRejected() {
        for (String text : List.of("{", "[\"a\"]", "{\"f\": 1}")) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> ValueCodec.fromEditText(KeyType.HASH, text));
            assertFalse(e.getMessage().contains("edit."), e.getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> ValueCodec.fromEditText(KeyType.ZSET, "{\"m\": \"1\"}"));
        assertThrows(IllegalArgumentException.class, () -> ValueCodec.fromEditText(KeyType.SET, "{}"));
    }

    @Test
    void documentShowsStreamsAndBinaryAsJson() {
        RedisValue stream = new RedisValue.StreamValue(List.of(new RedisValue.Entry("1-0",
                List.of(new RedisValue.Field(b("k"), new byte[] {(byte) 0xff, 'a'})))), 1);
        assertEquals("[ {\n  \"id\" : \"1-0\",\n  \"fields\" : {\n    \"k\" : \"\\\\xFFa\"\n  }\n} ]",
                new String(ValueCodec.document(stream), StandardCharsets.UTF_8));
        byte[] binary = {0, 1, (byte) 0xff};
        assertArrayEquals(binary, ValueCodec.document(new RedisValue.StringValue(binary, 3)));
        assertEquals(Messages.tr("qv.unreadable"), new String(ValueCodec.document(
                new RedisValue.Unreadable(KeyType.NONE, "none")), StandardCharsets.UTF_8));
    }

    @Test
    void textAndHexDumpRules() {
        assertTrue(ValueCodec.isText(b("tab\tline\r\n")));
        assertFalse(ValueCodec.isText(b("bell\u0007")));
        assertFalse(ValueCodec.isText(new byte[] {(byte) 0xc3, 0x28}));
        assertEquals("00000000  41 00 ff" + " ".repeat(41) + "A..\n",
                ValueCodec.hexDump(new byte[] {'A', 0, (byte) 0xff, 'B'}, 3));
        assertNull(ValueCodec.prettyJsonOrNull("42"));
        assertNull(ValueCodec.prettyJsonOrNull("{} trailing"));
    }
}
