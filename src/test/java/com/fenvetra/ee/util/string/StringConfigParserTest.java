/*
 * Tests the string helpers used for config text: typed parsing with defaults, splitting, trimming
 * to segments, extracting a guid, case-optional prefix and suffix checks, pipe-delimited joins,
 * and a key-value codec that rejects what it cannot encode.
 */
package com.fenvetra.ee.util.string;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StringConfigParserTest {

    @Test
    void typedValuesFallBackToTheDefault() {
        assertEquals(42, StringConfigParser.parseInt("42", 5));
        // A partly numeric value falls back to the default rather than parsing its leading digits.
        assertEquals(5, StringConfigParser.parseInt("4x", 5));
        assertEquals(5, StringConfigParser.parseInt(null, 5));
        // This value is above the int range, so it needs the long parser.
        assertEquals(9000000000L, StringConfigParser.parseLong("9000000000", 1L));
        assertEquals(1L, StringConfigParser.parseLong("", 1L));
        assertTrue(StringConfigParser.parseBoolean("true", false));
        assertTrue(StringConfigParser.parseBoolean(null, true));
        // Whitespace alone counts as blank, while only a zero-length string counts as empty.
        assertTrue(StringConfigParser.isBlank("  "));
        assertFalse(StringConfigParser.isEmpty(" "));
    }

    @Test
    void splitsAndSegments() {
        // Elements are trimmed, so " a" and "b " come back as "a" and "b".
        assertEquals(Arrays.asList("a", "b", "c"), StringConfigParser.splitToList(" a, b ,c", ","));
        assertArrayEquals(new int[] {1, 2}, StringConfigParser.splitToIntArray("1;2", ";"));
        // Null input gives an empty list, not null.
        assertTrue(StringConfigParser.splitToList(null, ",").isEmpty());
        // Keeps the first two dot-separated segments ("com" and "acme") and drops the rest.
        assertEquals("com.acme", StringConfigParser.truncateToSegments("com.acme.app.Main", 2, '.'));
        // Takes the text after "guid=" up to the '*'.
        assertEquals("abc", StringConfigParser.extractGuid("guid=abc*x"));
        // The last argument turns on case-insensitive matching; with false, ".CLASS" does not
        // match.
        assertTrue(RegexHelpers.endsWith("Main.CLASS", ".class", true));
        assertFalse(RegexHelpers.endsWith("Main.CLASS", ".class", false));
        assertTrue(RegexHelpers.startsWith("COM.acme", "com.", true));
    }

    @Test
    void delimitedAndKeyValueEncodings() {
        assertEquals("1|2|3", DelimitedStrings.joinInts(new int[] {1, 2, 3}));
        // Surrounding spaces are trimmed before splitting.
        assertArrayEquals(new String[] {"a", "b"}, DelimitedStrings.splitByChar(" a,b ", ','));
        assertArrayEquals(new String[] {"a", "b"}, DelimitedStrings.splitByChar("a|b", DelimitedStrings.DELIMITER_CHAR));
        // Blank input gives an empty array.
        assertEquals(0, DelimitedStrings.splitOrEmpty("  ").length);

        Map<String, String> kv = new LinkedHashMap<String, String>();
        kv.put("a", "1");
        kv.put("b", "2");
        // Pairs are written as key=value and joined with '|' in map order, so a LinkedHashMap
        // keeps the output fixed.
        assertEquals("a=1|b=2", KeyValueCodec.format(kv));
        // Blank text parses to an empty map.
        assertTrue(KeyValueCodec.parse(" ").isEmpty());
    }

    @Test
    void encodingsRejectWhatTheyCannotRepresent() {
        Map<String, String> kv = new LinkedHashMap<String, String>();
        // A key that contains the pair separator '|' is rejected.
        kv.put("a|b", "1");
        assertThrows(IllegalArgumentException.class, () -> KeyValueCodec.format(kv));
        kv.clear();
        // A null value is rejected as well.
        kv.put("a", null);
        assertThrows(IllegalArgumentException.class, () -> KeyValueCodec.format(kv));
        // Non-blank text that has no pairs throws, whereas blank text parses to an empty map.
        assertThrows(IllegalArgumentException.class, () -> KeyValueCodec.parse("no pairs here"));
    }
}
