/*
 * Supplies a regex compiled from one fixed constant: get gives each thread its own lazily compiled
 * copy through initialValue, while getPattern compiles a fresh Pattern on every call without
 * storing it in the thread slot.
 */
package com.fenvetra.ee.util.version;

import java.util.regex.Pattern;

class PatternThreadLocal extends ThreadLocal<Pattern> {
    private static final String PATTERN_SOURCE = fromXorChars("");

    @Override
    protected Pattern initialValue() {
        return Pattern.compile(PATTERN_SOURCE);
    }

    public Pattern getPattern() {
        return initialValue();
    }

    // Decodes an obfuscated string constant with a five-value rolling XOR key.
    private static String fromXorChars(String source) {
        // The key position cycles every five characters; index 7 gives 7 % 5 = 2 and key 23.
        char[] chars = source.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
