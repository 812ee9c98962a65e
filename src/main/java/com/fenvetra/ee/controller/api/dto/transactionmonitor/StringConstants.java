/*
 * Builds option strings at class load by combining decoded pieces through joinWithFlag. Each piece
 * starts as a fresh char array from toChars, which XORs a one-character array with 79, and decode
 * then XORs every character with a key cycling through 41, 84, 15, 81, 79 and interns the result.
 * The OPTION_ constants go through join, which passes true, while the FLAG_OPTION_ constants call
 * joinWithFlag with false; both read PREFIX, MIDDLE and SUFFIX, so those must be assigned first.
 * ALL_OPTION_NAMES and FLAG_OPTION_NAMES group the results, and main prints one sample join and
 * its split count.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.string.RegexHelpers;

public class StringConstants {
    public static final String PREFIX;
    public static final String MIDDLE;
    public static final String SUFFIX;
    public static final String KEY_D;
    public static final String EMPTY = "";
    public static final String OPTION_F;
    public static final String OPTION_G;
    public static final String OPTION_H;
    public static final String OPTION_I;
    public static final String OPTION_J;
    public static final String OPTION_K;
    public static final String OPTION_L;
    public static final String OPTION_M;
    public static final String OPTION_N;
    public static final String OPTION_O;
    public static final String OPTION_P;
    public static final String OPTION_Q;
    public static final String OPTION_R;
    public static final String OPTION_S;
    public static final String OPTION_T;
    public static final String OPTION_U;
    public static final String OPTION_V;
    public static final String OPTION_W;
    public static final String OPTION_X;
    public static final String OPTION_Y;
    public static final String OPTION_Z;
    public static final String OPTION_A_UPPER;
    public static final String OPTION_B_UPPER;
    public static final String FLAG_OPTION_C;
    public static final String FLAG_OPTION_D;
    public static final String FLAG_OPTION_E;
    public static final String FLAG_OPTION_F;
    public static final String FLAG_OPTION_G;
    public static final String FLAG_OPTION_H;
    public static final String FLAG_OPTION_I;
    public static final String FLAG_OPTION_J;
    public static final String FLAG_OPTION_K;
    public static final String[] ALL_OPTION_NAMES;
    public static final String[] NO_NAMES;
    public static final String[] FLAG_OPTION_NAMES;
    /**
     * Read only by main within this class.
     */
    private static final String DEFAULT_VALUE;

    static {
        // PREFIX, MIDDLE and SUFFIX must stay above the first join or joinWithFlag call: during
        // class initialization an unassigned static field reads as null, and string concatenation
        // would embed the text null in its place.
        DEFAULT_VALUE = StringConstants.decode(StringConstants.toChars(""));
        KEY_D = StringConstants.decode(StringConstants.toChars(""));
        MIDDLE = StringConstants.decode(StringConstants.toChars(""));
        SUFFIX = StringConstants.decode(StringConstants.toChars(""));
        PREFIX = StringConstants.decode(StringConstants.toChars(""));
        // Each call decodes two separate literals as first and second, so the two halves are
        // decoded independently, with the key cycle restarting at index 0 for each.
        OPTION_F = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_G = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_H = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_I = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_J = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_K = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_L = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_M = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_N = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_O = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_P = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_Q = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_R = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_S = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_T = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_U = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_V = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_W = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_X = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_Y = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_Z = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_A_UPPER = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        OPTION_B_UPPER = StringConstants.join(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")));
        // Passing false makes these results end with the text false, whereas every result of join
        // ends with true.
        FLAG_OPTION_C = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_D = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_E = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_F = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_G = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_H = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_I = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_J = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        FLAG_OPTION_K = StringConstants.joinWithFlag(StringConstants.decode(StringConstants.toChars("")), StringConstants.decode(StringConstants.toChars("")), false);
        // Holds 24 entries: all 23 OPTION_ constants, with OPTION_T placed after OPTION_X, plus
        // FLAG_OPTION_K.
        ALL_OPTION_NAMES = new String[]{OPTION_F, OPTION_G, OPTION_H, OPTION_I, OPTION_J, OPTION_K, OPTION_L, OPTION_M, OPTION_N, OPTION_O, OPTION_P, OPTION_Q, OPTION_R, OPTION_S, OPTION_U, OPTION_V, OPTION_W, OPTION_X, OPTION_T, OPTION_Y, OPTION_Z, OPTION_A_UPPER, OPTION_B_UPPER, FLAG_OPTION_K};
        // A shared zero-length array for places that need an empty name list without allocating
        // one.
        NO_NAMES = new String[0];
        // Holds eight entries, FLAG_OPTION_C through FLAG_OPTION_J, with FLAG_OPTION_E listed
        // before FLAG_OPTION_D; FLAG_OPTION_K appears in ALL_OPTION_NAMES instead.
        FLAG_OPTION_NAMES = new String[]{FLAG_OPTION_C, FLAG_OPTION_E, FLAG_OPTION_D, FLAG_OPTION_F, FLAG_OPTION_G, FLAG_OPTION_H, FLAG_OPTION_I, FLAG_OPTION_J};
    }

    /**
     * Shorthand for joinWithFlag with true, the form every OPTION_ constant uses.
     */
    public static String join(String first, String second) {
        return StringConstants.joinWithFlag(first, second, true);
    }

    /**
     * Concatenates PREFIX, first, MIDDLE, second and SUFFIX, then the boolean as text, with EMPTY
     * between neighbours; a null first or second appears as the text null.
     */
    public static String joinWithFlag(String first, String second, boolean flag) {
        return PREFIX + EMPTY + first + EMPTY + MIDDLE + EMPTY + second + EMPTY + SUFFIX + EMPTY + flag;
    }

    /**
     * Prints a join of DEFAULT_VALUE with EMPTY, then the number of pieces RegexHelpers.split
     * returns for that string with EMPTY as the separator argument.
     */
    public static void main(String[] args) {
        String joined = StringConstants.join(DEFAULT_VALUE, EMPTY);
        System.out.println("" + joined);
        System.out.println(RegexHelpers.split(joined, EMPTY).length);
    }

    /**
     * toCharArray hands back a new array, so the in-place XOR here and in decode never alters the
     * literal. Only a one-character array is XORed with 79; empty or longer arrays pass through
     * untouched.
     */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int index = 0;
            // A single character is thus XORed twice at index 0: with 79 here, then with 41 in
            // decode, since 0 % 5 is 0.
            chars[index] = (char)(chars[index] ^ 79);
        }
        return chars;
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(char[] chars) {
        int key;
        int length = chars.length;
        int index = 0;
        // An empty array skips the loop and yields an empty interned string.
        while (length > index) {
            key = 0;
            // Index 6 gives 6 % 5 = 1 and key 84; index 4 reaches the default and key 79.
            switch (index % 5) {
                case 0: {
                    key = 41;
                    break;
                }
                case 1: {
                    key = 84;
                    break;
                }
                case 2: {
                    key = 15;
                    break;
                }
                case 3: {
                    key = 81;
                    break;
                }
                default: {
                    key = 79;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        // Interning makes equal decoded pieces share one instance; the joined results built from
        // them are new strings created by concatenation and are not interned.
        return new String(chars).intern();
    }
}
