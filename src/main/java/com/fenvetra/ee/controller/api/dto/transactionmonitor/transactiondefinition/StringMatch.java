/*
 * Tests a string against a pattern by one of five match types, and acts as a value object whose
 * equality covers type and pattern. For REGEX the compiled Pattern is cached in a transient field,
 * rebuilt on demand after deserialization, and dropped by either setter so a changed type or
 * pattern is not matched with an earlier regex.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

public class StringMatch implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    /** Matches every name: every string starts with the empty string. */
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.STARTSWITH, "");

    private StringMatchType matchType;
    private String matchPattern;
    private transient Pattern compiled;

    public StringMatch()
    {
    }

    public StringMatch(StringMatchType matchType, String matchPattern)
    {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    public StringMatchType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(StringMatchType matchType)
    {
        this.matchType = matchType;
        this.compiled = null;
    }

    public String getMatchPattern()
    {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern)
    {
        this.matchPattern = matchPattern;
        this.compiled = null;
    }

    public boolean matchString(String s)
    {
        // A null input, type or pattern yields false rather than an exception, so a
        // default-constructed StringMatch matches nothing.
        if (s == null || matchType == null || matchPattern == null)
        {
            return false;
        }
        switch (matchType)
        {
            case EQUALS:
                return s.equals(matchPattern);
            case STARTSWITH:
                return s.startsWith(matchPattern);
            case ENDSWITH:
                return s.endsWith(matchPattern);
            case CONTAINS:
                return s.contains(matchPattern);
            case REGEX:
                Pattern p = compiled;
                if (p == null)
                {
                    // The regex must match the whole string: with pattern a.c, abc matches but
                    // xabc does not. An invalid pattern throws PatternSyntaxException here, on
                    // first use, not when it is set.
                    p = compiled = Pattern.compile(matchPattern);
                }
                return p.matcher(s).matches();
            default:
                return false;
        }
    }

    /**
     * Copies only type and pattern; the copy compiles its own regex when first needed.
     */
    public StringMatch deepCopy()
    {
        return new StringMatch(matchType, matchPattern);
    }

    public static boolean safeEquals(StringMatch a, StringMatch b)
    {
        return Objects.equals(a, b);
    }

    public static boolean safeEquals(StringMatch[] a, StringMatch[] b)
    {
        return Arrays.equals(a, b);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof StringMatch))
        {
            return false;
        }
        StringMatch other = (StringMatch) o;
        // compiled is left out, so a match that has cached its regex still equals a fresh one with
        // the same type and pattern.
        return matchType == other.matchType
                && (matchPattern == null ? other.matchPattern == null : matchPattern.equals(other.matchPattern));
    }

    @Override
    public int hashCode()
    {
        // Hashes the enum's name rather than the enum object, whose identity hash differs between
        // JVM runs; it covers exactly the fields equals compares.
        return 31 * (matchType == null ? 0 : matchType.name().hashCode()) + (matchPattern == null ? 0 : matchPattern.hashCode());
    }

    @Override
    public String toString()
    {
        return "StringMatch[" + matchType + " " + matchPattern + "]";
    }
}
