/*
 * Class matcher that accepts every class, with all instances equal to one another.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A matcher strategy that matches all classes.
 */
public class MatchAll
        extends BaseMatcher {
    @Override
    public boolean matches(ClassContext ctx) {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Any MatchAll equals any other, since matching carries no state.
        return (other != null) && ((other instanceof MatchAll));
    }

    @Override
    public int hashCode() {
        // The hash comes from the class name alone, so every instance shares it, as equals
        // requires.
        return MatchAll.class.getName().hashCode();
    }

    @Override
    public String toString() {
        return strings;
    }

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        for (int length = chars.length, i = 0; length > i; ++i) {
            chars[i] = (char) (chars[i] ^ "\u001aK\u001f|1".charAt(i % 5));
        }
        strings = new String(chars).intern();
    }
}
