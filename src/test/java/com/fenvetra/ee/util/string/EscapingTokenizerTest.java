/*
 * Tests for a tokenizer that splits on delimiters unless the escape character comes first, and for
 * escape, which produces such input.
 */
package com.fenvetra.ee.util.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EscapingTokenizerTest {

    private static List<String> tokens(EscapingTokenizer tokenizer) {
        List<String> out = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            out.add(tokenizer.nextToken());
        }
        return out;
    }

    @Test
    void escapedSeparatorStaysInTokenAndEscapeRoundTrips() {
        String escaped = EscapingTokenizer.escape("b,c", ",", '\\');
        // The escape character goes before each separator, so the Java literal "b\\,c" is the four
        // characters b, backslash, comma, c.
        assertEquals("b\\,c", escaped);
        // The escaped comma stays inside the token and the backslash is dropped; the empty field
        // between ",," gives no token.
        assertEquals(Arrays.asList("a", "b,c", "d"),
                tokens(new EscapingTokenizer("a," + escaped + ",,d", ",", false, '\\')));
    }

    @Test
    void keptDelimitersAreTokensOfTheirOwn() {
        // With true as the third argument, each delimiter comes back as a token of its own.
        assertEquals(Arrays.asList("a", ";", "b"), tokens(new EscapingTokenizer("a;b", ";", true, '\\')));
    }

    @Test
    void emptyInputHasNoTokens() {
        assertFalse(new EscapingTokenizer("", ",", false, '\\').hasMoreTokens());
    }
}
