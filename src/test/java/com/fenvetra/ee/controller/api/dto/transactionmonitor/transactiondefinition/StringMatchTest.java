/*
 * Tests StringMatch: how each match type compares a pattern with a name, the null and bad-regex
 * cases, and pattern changes after first use. It also covers deep copies with equals, hashCode and
 * the null-tolerant safeEquals helpers.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class StringMatchTest {

    @Test
    void eachMatchTypeMatchesNamesItsOwnWay() {
        String name = "com.acme.OrderService";
        assertTrue(new StringMatch(StringMatchType.EQUALS, name).matchString(name));
        assertFalse(new StringMatch(StringMatchType.EQUALS, "com.acme").matchString(name));
        assertTrue(new StringMatch(StringMatchType.STARTSWITH, "com.acme.").matchString(name));
        assertFalse(new StringMatch(StringMatchType.STARTSWITH, "Service").matchString(name));
        assertTrue(new StringMatch(StringMatchType.ENDSWITH, "Service").matchString(name));
        assertFalse(new StringMatch(StringMatchType.ENDSWITH, "com").matchString(name));
        assertTrue(new StringMatch(StringMatchType.CONTAINS, "Order").matchString(name));
        assertFalse(new StringMatch(StringMatchType.CONTAINS, "Invoice").matchString(name));
        // a regex has to match the whole name
        assertTrue(new StringMatch(StringMatchType.REGEX, "com\\.acme\\..*Service").matchString(name));
        // "Order" occurs in the name but is not all of it, so the regex fails.
        assertFalse(new StringMatch(StringMatchType.REGEX, "Order").matchString(name));
        assertTrue(StringMatch.ALWAYS_MATCH.matchString(""));
    }

    @Test
    void noNameMatchesNothingAndABadRegexThrows() {
        // ALWAYS_MATCH accepts any string, even an empty one, but a null name matches nothing.
        assertFalse(StringMatch.ALWAYS_MATCH.matchString(null));
        StringMatch bad = new StringMatch(StringMatchType.REGEX, "(unclosed");
        // The constructor accepts the bad regex, and it only fails when matchString compiles it.
        assertThrows(PatternSyntaxException.class, () -> bad.matchString("x"));
    }

    @Test
    void aChangedPatternIsUsedAtTheNextMatch() {
        StringMatch match = new StringMatch(StringMatchType.REGEX, "a+");
        assertTrue(match.matchString("aaa"));
        // Changing the pattern after a match shows at the next call, so the old compiled pattern
        // is not reused.
        match.setMatchPattern("b+");
        assertFalse(match.matchString("aaa"));
        assertTrue(match.matchString("bb"));
    }

    @Test
    void copiesAreEqualAndIndependent() {
        StringMatch original = new StringMatch(StringMatchType.STARTSWITH, "com.");
        StringMatch copy = original.deepCopy();
        assertNotSame(original, copy);
        assertEquals(original, copy);
        assertEquals(original.hashCode(), copy.hashCode());
        // The copy has its own state: changing its type leaves the original as it was and makes
        // the two unequal.
        copy.setMatchType(StringMatchType.EQUALS);
        assertEquals(StringMatchType.STARTSWITH, original.getMatchType());
        assertFalse(original.equals(copy));

        assertTrue(StringMatch.safeEquals((StringMatch) null, null));
        assertFalse(StringMatch.safeEquals(original, null));
        // Arrays compare element by element, and null elements in the same position count as
        // equal.
        assertTrue(StringMatch.safeEquals(new StringMatch[] {original, null}, new StringMatch[] {original.deepCopy(), null}));
        assertFalse(StringMatch.safeEquals(new StringMatch[] {original}, new StringMatch[] {original, original}));
        // An empty array and a null array are not equal.
        assertFalse(StringMatch.safeEquals(new StringMatch[0], null));
    }
}
