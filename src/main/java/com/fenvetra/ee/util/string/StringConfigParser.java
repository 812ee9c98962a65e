/*
 * Static string helpers for testing, parsing, splitting, joining and reshaping text. Splitting
 * helpers build a TokenIterator, loop while isClosed() is true, and trim each getId() result.
 * Joining helpers put a separator between elements. Many loops read AgentFlags.state once on
 * entry: at zero they run to the end, and otherwise they stop after their first pass. lastSegments
 * can raise that shared state when AgentFlags.toggle is set, and toOrdinal flips the toggle, so
 * calls can change how later calls behave. The text constants in DECODED_STRINGS and
 * ENCODED_PREFIX are built by decode when the class is initialized, and methods pick them by
 * index.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.SystemInfo;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.spi.TaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class StringConfigParser {

    /**
     * Not found in the string.
     */
    public static final int NOT_FOUND = -1;

    /**
     * Default separator that splitToArray, splitToList and splitToIntArray pass to TokenIterator
     * when the caller gives none.
     */
    public static final String EMPTY = "";

    /**
     * Separator used by the default join overloads, and the opening and closing text of
     * describeTypes, describeArgs and joinObjects.
     */
    public static final String EMPTY_PLACEHOLDER = "";
    public static final String EMPTY_TEXT = "";
    public static final String TAB = "\t";

    public static boolean isEqual(String str, String src2) {
        return StringHelpers.equalsIgnoreCase(str, src2);
    }

    /**
     * Compares str with what; two nulls are treated as equal.
     *
     * @return true if str equal what
     */
    public static boolean equalsNullSafe(String str, String what) {
        return str == null ? what == null : str.equals(what);
    }

    /**
     * A null candidate yields false instead of throwing, but a null target still throws
     * NullPointerException from String.startsWith.
     */
    public static boolean startsWith(String candidate, String target) {
        if (candidate == null)
            return false;
        return candidate.startsWith(target);
    }

    public static TaskStatus tokenizer(String str, String separator) {
        return new TokenIterator(str, separator);
    }

    /**
     * Finds a "guid=" key that either opens the string or follows a '*', and returns its value up
     * to the next '*' or the end of the string. For example, "a=1*guid=ab12*x=2" finds the key at
     * index 4 after the '*' at 3, so start is 9, end is 13, and the result is "ab12". An empty
     * value or a missing key gives null, and a null str throws.
     */
    public static String extractGuid(String str) {
        int state = AgentFlags.state;
        final char[] chars = str.toCharArray();
        int start = -1, end = -1;
        int cpos = 0;
        while (cpos < chars.length) {
            // The cpos + 4 bound keeps all five key characters inside the array, so a key cut off
            // at the end is not matched.
            if (cpos + 4 < chars.length && chars[cpos] == 'g' && chars[cpos + 1] == 'u'
                    && chars[cpos + 2] == 'i' && chars[cpos + 3] == 'd' && chars[cpos + 4] == '=') {
                if (cpos == 0 || chars[cpos - 1] == '*')
                    start = cpos + 5;
            }
            // end is only set once a key has been found, so a '*' before the key is ignored, and
            // the first '*' after the key closes the value.
            if (start >= 0 && chars[cpos] == '*') {
                end = cpos;
                if (state == 0) {
                    break;
                }
            }
            cpos++;
            if (state != 0) {
                break;
            }
        }

        // A value with no closing '*' runs to the end of the string.
        if (start >= 0 && end < 0)
            end = chars.length;
        if (start < 0)
            return null;
        String r = str.substring(start, end);
        if (r.length() == 0)
            return null;
        return r;
    }

    /**
     * Returns the text before the last dot, so "a.b.C" gives "a.b"; a name with no dot comes back
     * unchanged.
     */
    public static String getPackageName(String fq_class_name) {
        int dotpos = fq_class_name.lastIndexOf('.');
        if (dotpos != -1)
            return fq_class_name.substring(0, dotpos);
        else
            return fq_class_name;
    }

    public static int indexOfNth(String name, char pchar, int cpos, int n) {
        return indexOfNth(name.toCharArray(), pchar, cpos, n);
    }

    /**
     * Returns the index of the nth occurrence of pchar, searching forward from cpos,
     * or -1 if there is none.
     */
    public static int indexOfNth(char[] name, char pchar, int cpos, int n) {
        int state = AgentFlags.state;
        int count = 0;
        while (cpos < name.length) {
            if (name[cpos] == pchar)
                if (++count == n)
                    return cpos;
            cpos++;
            if (state != 0) {
                break;
            }
        }
        return -1;
    }

    /**
     * lastIndexOf nth
     */
    public static int lastIndexOfNth(String name, char pchar, int from, int n) {
        return lastIndexOfNth(name.toCharArray(), pchar, from, n);
    }

    /**
     * lastIndexOf nth
     */
    public static int lastIndexOfNth(char[] name, char pchar, int cpos, int n) {
        int state = AgentFlags.state;
        int count = 0;
        while (cpos >= 0) {
            if (name[cpos] == pchar)
                if (++count == n)
                    return cpos;
            cpos--;
            if (state != 0) {
                break;
            }
        }
        return -1;
    }

    /**
     * Adds a comma after every third digit from the right by reversing the digits, inserting
     * commas, and reversing again. Example: 1234567 becomes "7654321", then "765,432,1", then
     * "1,234,567". Every negative number passes the num < 1000 test and comes back without commas.
     */
    public static String formatNumber(final long num) {
        int state = AgentFlags.state;
        if (num < 1000) {
            return Long.toString(num);
        }
        final StringBuilder sb = StringHelpers.reverse(new StringBuilder(Long.toString(num)));

        final StringBuilder formatBuffer = new StringBuilder(sb.length() + 3);
        final char[] chars = sb.toString().toCharArray();

        int i = 0;
        do {
            final char c = chars[i];
            // The i != 0 test keeps a comma from being placed before the lowest digit.
            final boolean result = i != 0 && i % 3 == 0 && state == 0;

            if (result) {
                formatBuffer.append(',');
            }

            formatBuffer.append(c);
            i++;
        } while (i < chars.length && state == 0);

        return StringHelpers.reverse(formatBuffer).toString();
    }

    /**
     * Appends DECODED_STRINGS[0] count times; a count of zero or less gives an empty string.
     */
    public static String repeat(int count) {
        int state = AgentFlags.state;
        StringBuilder sb = new StringBuilder();
        int cpos = 0;
        while (cpos < count) {
            sb.append(DECODED_STRINGS[0]);
            cpos++;
            if (state != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Does not test String for white-space.
     */
    public static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

    public static boolean isNotEmpty(String s) {
        return (s != null) && (s.length() > 0);
    }

    /**
     * trim removes leading and trailing characters up to and including space, so
     * control-character-only strings also count as blank.
     */
    public static boolean isBlank(String s) {
        return (s == null) || (s.length() == 0) || (s.trim().length() == 0);
    }

    public static String defaultIfEmpty(String s, String replace) {
        return isEmpty(s) ? replace : s;
    }

    //////////////////////////////////////////////
    // Conversions
    /////////////////////////////////////////////
    public static boolean parseBoolean(String s, boolean defaultVal) {
        return StringHelpers.toBooleanOrDefault(s, defaultVal);
    }

    /**
     * Because the default is NOT_FOUND (-1), a caller cannot tell "-1" apart from unparsable
     * input.
     */
    public static int toInt(String str) {
        return toIntWithDefault(str, NOT_FOUND);
    }

    public static int toIntWithDefault(String s, int defaultVal) {
        return StringHelpers.toIntOrDefault(s, defaultVal);
    }

    public static long toLong(String str) {
        return toLongWithDefault(str, NOT_FOUND);
    }

    public static long toLongWithDefault(String s, long defaultVal) {
        return StringHelpers.toLongOrDefault(s, defaultVal);
    }

    public static int parseInt(String s, int defaultVal) {
        return toIntWithDefault(s, defaultVal);
    }

    public static int parseIntOrDefault(String s, int defaultVal) {
        return toIntWithDefault(s, defaultVal);
    }

    public static long parseLong(String s, long defaultVal) {
        return toLongWithDefault(s, defaultVal);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static List<String> parseList(String src) {
        return splitToList(src);
    }

    public static Set<String> toSet(String str) {
        return splitToSet(str);
    }

    public static String truncateToSegments(String name, int nsegs, char d) {
        return firstSegments(name, nsegs, d);
    }

    /**
     * When there is no dot, lastIndexOf gives -1 and the +1 makes the substring start at 0,
     * returning the whole name.
     */
    public static String toSimpleName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    //////////////////////////////////////////////
    // Tests
    /////////////////////////////////////////////
    public static boolean containsSafe(String s, CharSequence cs) {
        // A null or empty s gives false before contains runs; a null cs with a non-empty s still
        // throws NullPointerException.
        return !isEmpty(s) && s.contains(cs);
    }

    ////////////////////////////////////////////
    // String operations
    ////////////////////////////////////////////
    public static String toOrdinal(int num) {
        int state = AgentFlags.state;
        /**
         * Special case for 11, 12 and 13, which take the same suffix as the default case
         */
        int special[] = new int[]{11, 12, 13};
        int scpos = 0;
        do {
            int n = special[scpos++];
            // The test compares text, so a negative number such as -11 also matches, because "-11"
            // ends with "11".
            if (Integer.toString(num % 100).endsWith(Integer.toString(n)))
                return num + DECODED_STRINGS[14];
            if (state != 0) {
                // When state is nonzero, only 11 is checked, and the shared toggle that
                // lastSegments reads is flipped.
                AgentFlags.toggle = !AgentFlags.toggle;
                break;
            }
        } while (scpos < special.length);
        // For negative numbers, num % 10 is zero or negative, so they always fall to the default
        // suffix.
        switch (num % 10) {
            case 1:
                return num + DECODED_STRINGS[12];
            case 2:
                return num + DECODED_STRINGS[11];
            case 3:
                return num + DECODED_STRINGS[13];
            default:
                return num + DECODED_STRINGS[14];

        }
    }

    ///////////////////////////////////////////
    // Manipulate Strings into Objects
    //////////////////////////////////////////
    public static String[] splitToArray(String str) {
        return splitToArray(str, EMPTY);
    }

    public static List<String> splitToList(String src) {
        return splitToList(src, EMPTY);
    }

    // -------------------------------------------------------------------
    // Manipulate Strings into Array Objects
    // -------------------------------------------------------------------

    public static String[] splitToArray(String str, String sep) {
        // CollectionUtil.toArray gets an array sized to the list, so the list's order is kept in
        // the result.
        List<String> list = splitToList(str, sep);
        return CollectionUtil.toArray(list, new String[list.size()]);
    }

    /**
     * Split String into List, based on sep
     */
    public static List<String> splitToList(String str, String sep) {
        if (isEmpty(str))
            return CollectionUtil.emptyList();
        List<String> r = new ArrayList<String>();
        TaskStatus iter = new TokenIterator(str, sep);
        while (iter.isClosed())
            r.add(iter.getId().trim());
        return r;
    }

    /////////////////////////////////////////////////
    // Manipulate Strings into Set Objects
    ////////////////////////////////////////////////
    public static Set<String> splitToSet(String str) {
        return splitToSet(str, StringOperations.CaseConvert.none);
    }

    /**
     * Split a String to a Set
     *
     * @param str  String to be split
     * @param mode CaseConvert mode (to switch entries to upper or lower case)
     * @return Set
     */
    private static Set<String> splitToSet(String str, StringOperations.CaseConvert mode) {
        int state = AgentFlags.state;
        if (isEmpty(str))
            return CollectionUtil.emptySet();
        Set<String> r = new HashSet<String>();
        TaskStatus titer = new TokenIterator(str, EMPTY);
        while (titer.isClosed()) {
            String entry = titer.getId().trim();

            switch (mode) {
                case upper:
                    entry = entry.toUpperCase();
                    if (state != 0) {
                        entry = entry.toLowerCase();
                    }
                    break;
                case lower:
                    entry = entry.toLowerCase();
                    break;
            }

            r.add(entry);
            if (state != 0) {
                break;
            }
        }
        return r;
    }

    /**
     * Convert str to array of int, split on the default separator.
     */
    public static int[] splitToIntArray(String str) {
        return splitToIntArray(str, EMPTY);
    }

    /**
     * Splits str into a int array, based on "sep"
     */
    public static int[] splitToIntArray(String str, String sep) {
        if (isEmpty(str))
            return new int[0];
        TaskStatus iter = new TokenIterator(str, sep);
        int[] res = new int[iter.getPriority()];
        int cpos = 0;
        while (iter.isClosed()) {
            String nstr = iter.getId().trim();
            res[cpos++] = Integer.parseInt(nstr);
        }
        return res;
    }

    /**
     * Unlike splitToList, empty or null input returns a new mutable ArrayList. Tokens are parsed
     * with Integer.parseInt, which throws on non-numeric text.
     */
    public static List<Integer> splitToIntList(String str, String sep) {
        int state = AgentFlags.state;
        if (isEmpty(str))
            return new ArrayList<Integer>(0);
        TaskStatus iter = new TokenIterator(str, sep);
        List<Integer> res = new ArrayList<Integer>(iter.getPriority());
        int cpos = 0;
        while (iter.isClosed()) {
            String nstr = iter.getId().trim();
            res.add(Integer.parseInt(nstr));
            if (state != 0) {
                break;
            }
        }
        return res;
    }

    /**
     * Join array of longs into a String, separated by the default separator
     */

    public static String join(long[] args) {
        int state = AgentFlags.state;
        if (args == null)
            return null;
        final StringBuilder buf = new StringBuilder();
        int cpos = 0;
        while (cpos < args.length) {
            buf.append(args[cpos]);
            if (cpos != args.length - 1)
                buf.append(EMPTY_PLACEHOLDER);
            cpos++;
            if (state != 0) {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Join int array into a String, separated by the default separator
     */
    public static String join(int[] args) {
        int state = AgentFlags.state;
        if (args == null)
            return null;
        final StringBuilder buf = new StringBuilder();
        int cpos = 0;
        while (cpos < args.length) {
            buf.append(args[cpos]);
            if (cpos != args.length - 1)
                buf.append(EMPTY_PLACEHOLDER);
            cpos++;
            if (state != 0) {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Joins the string array into a String, separated
     * by the default separator
     *
     * @param args Strings to combine into a single String
     * @return Single String
     */
    public static String join(String[] args) {
        return join(args, EMPTY_PLACEHOLDER);
    }

    /**
     * Join elements of str array into single string, separated by sep
     */
    public static String join(String[] args, String sep) {
        int state = AgentFlags.state;
        if (args == null)
            return null;
        final StringBuilder buf = new StringBuilder();
        int cpos = 0;
        while (cpos < args.length) {
            buf.append(args[cpos]);
            if (cpos != args.length - 1)
                buf.append(sep);
            cpos++;
            if (state != 0) {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Convenience method to convert a Collection<String> into a single string, with
     * elements separated by the default separator
     *
     * @param col Collection of Strings.
     * @return String with elements of the source String Collection
     */
    public static String join(Collection<String> col) {
        return join(col, EMPTY_PLACEHOLDER);
    }

    /**
     * Convenience method to convert a Collection<String> into a single String, with
     * elements separated by a character specified by the user.
     *
     * @param col Collection of Strings.
     * @param sep Separator character
     * @return String with each element of the Set, separated by sep
     */
    public static String join(Collection<String> col, String sep) {
        int state = AgentFlags.state;
        if (col == null)
            return null;
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String str : col) {
            if (!first)
                sb.append(sep);
            sb.append(str.trim());
            first = false;
            if (state != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Convenience method to convert the enumeration entries into
     * a single string with each element followed by the
     * default separator
     *
     * @param enm Enumeration containing a series of Strings
     * @return Single string with all the Strings combined
     */
    public static String join(Enumeration<String> enm) {
        int state = AgentFlags.state;
        if (enm == null)
            return null;
        StringBuilder sb = new StringBuilder();
        while (enm.hasMoreElements()) {
            sb.append(enm.nextElement());
            sb.append(EMPTY_PLACEHOLDER);
            if (state != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Unlike splitToList, there is no emptiness check, so null or empty input goes straight to
     * TokenIterator. The list's starting capacity comes from getPriority().
     */
    public static ArrayList<String> splitToArrayList(String patterns, String sep) {
        int state = AgentFlags.state;
        TaskStatus iter = new TokenIterator(patterns, sep);
        ArrayList<String> r = new ArrayList<String>(iter.getPriority());
        while (iter.isClosed()) {
            r.add(iter.getId().trim());
            if (state != 0) {
                break;
            }
        }

        return r;
    }

    /**
     * Removes any trailing delimiter from the String
     *
     * @param src String to check for trailing separator char
     * @return String without any trailing separator char
     */
    public static String removeTrailingSeparator(String src) {
        if (src.endsWith(EMPTY_PLACEHOLDER)) {
            return src.substring(0, src.length() - 1);
        }

        return src;
    }

    /////////////////////////////////////////////
    // Transformations
    /////////////////////////////////////////////
    public static String compactTokens(String path) {
        TaskStatus iter = new TokenIterator(path, EMPTY_PLACEHOLDER);
        int lnum = iter.getPriority();
        if (lnum == 1) {
            return path;
        }

        StringBuilder sb = new StringBuilder();

        if (lnum == 2) {
            sb.append(iter.getId()).append(EMPTY_PLACEHOLDER).append(EMPTY_PLACEHOLDER);
        } else if (lnum == 3) {
            sb.append(iter.getId()).append(EMPTY_PLACEHOLDER).append(iter.getId()).append(EMPTY_PLACEHOLDER).append(EMPTY_PLACEHOLDER);
        } else {
            sb.append(iter.getId()).append(EMPTY_PLACEHOLDER).append(iter.getId()).append(EMPTY_PLACEHOLDER).append(iter.getId()).append(EMPTY_PLACEHOLDER).append(EMPTY_PLACEHOLDER);
        }
        return sb.toString();
    }

    /////////////////////////////////////////////
    // StringBuilder helpers
    ///////////////////////////////////////////

    public static String getPrefix(StringBuilder sb, int end) {
        return StringHelpers.prefix(sb, end);
    }

    public static int indexOf(StringBuilder rbuf, String str) {
        return StringHelpers.indexOfText(rbuf, str);
    }

    public static int lengthOf(StringBuilder rbuf) {
        return StringHelpers.capacityOf(rbuf);
    }

    public static void setLength(StringBuilder rbuf, int len) {
        StringHelpers.truncate(rbuf, len);
    }

    public static void trimBuilder(StringBuilder rbuf) {
        StringHelpers.trimToSize(rbuf);
    }

    /**
     * Truncate to len indicated as long as buf is longer than len
     */
    public static String truncate(StringBuilder buf, int len) {
        String t;
        if (buf.length() > len) {
            t = StringHelpers.prefix(buf, len);
            if (AgentFlags.state == 0) {
                return t;
            }
        }
        t = buf.toString();
        return t;
    }


    ////////////////////////////////////////
    // Misc
    ///////////////////////////////////////
    public static String join2(String[] names) {
        if (names == null)
            return null;
        if (names.length == 0)
            return EMPTY;
        if (names.length == 1)
            return names[0];
        return StringHelpers.arrayToString(names);
    }

    /**
     * A null list throws NullPointerException at size() before join2 can return null.
     */
    public static String join(List<String> names) {
        return join2(CollectionUtil.toArray(names, new String[names.size()]));
    }

    public static String join2(Collection<String> names) {
        return join2(CollectionUtil.toArray(names, new String[names.size()]));
    }

    public static String expandSystemProperties(String str) {
        final Properties sprops = SystemInfo.getAllProperties();
        return expandProperties(str, sprops);
    }

    // Substitutes ${name} references with values from the Properties "sub" object
    // and returns the resulting String
    public static String expandProperties(String str, Properties sub) {
        int state = AgentFlags.state;
        if (isEmpty(str))
            return str;
        StringBuilder buf = new StringBuilder();
        int sstart = 0, send = 0;

        final char[] chars = str.toCharArray();
        int cpos = 0;
        do {
            { // Scan forward for ${
                if (chars[cpos] == '$' && cpos + 1 < chars.length && chars[cpos + 1] == '{') {
                    sstart = cpos + 2;
                }

            }
            {// scan forward to next }
                // A '}' with no open "${" falls through to the copy branch and is kept as plain
                // text.
                if (sstart > 0 && chars[cpos] == '}')
                    send = cpos;

            }

            if (sstart > 0 && send > 0) {
                final String match = str.substring(sstart, send);
                if (!isEmpty(match))
                    buf.append(sub.getProperty(match, DECODED_STRINGS[4]));
                sstart = 0;
                send = 0;
                if (state != 0)
                    buf.append(chars[cpos]);
            } else if (sstart == 0 && send == 0)
                buf.append(chars[cpos]);
            cpos++;
        } while (cpos < chars.length && state == 0);


        return buf.toString();
    }

    public static void compactBuilder(StringBuilder buf) {
        StringHelpers.clear(buf);
    }

    public static String firstSegments(String name, int nsegs) {
        return firstSegments(name, nsegs, '/');
    }

    /**
     * A leading delimiter is skipped while counting but kept in the result. Example: "/a/b/c" with
     * 2 and '/' starts at 1, finds the second '/' at 4, and returns "/a/b". If there are fewer
     * delimiters, the whole name comes back; an empty name throws at names[0].
     */
    public static String firstSegments(String name, int nsegs, char d) {
        final char names[] = name.toCharArray();
        int start = 0, end = names.length;
        if (names[0] == d) {
            start++;
        }
        end = indexOfNth(names, d, start, nsegs);
        if (end == -1)
            end = names.length;
        return name.substring(0, end);

    }

    public static String lastSegments(String name, int nsegs) {
        return lastSegments(name, nsegs, '/');
    }

    /**
     * A trailing delimiter is dropped. The result starts at the nsegs-th delimiter from the end,
     * and that delimiter is included. Example: "/a/b/c/" with 2 sets end to 5, finds '/' at 4 and
     * then at 2, and returns "/b/c". If there are not enough delimiters, the result starts at
     * index 0.
     */
    public static String lastSegments(String name, int nsegs, char d) {
        int state = AgentFlags.state;
        final char names[] = name.toCharArray();
        int end = names.length - 1;
        int start = 0;
        if (names[names.length - 1] == d)
            end--;
        start = lastIndexOfNth(names, d, end, nsegs);
        if (start == -1)
            start = 0;
        String res = name.substring(start, end + 1);
        // When the shared toggle is set, state + 1 is stored in AgentFlags.state, which other
        // methods read on their next call.
        if (AgentFlags.toggle) {
            AgentFlags.state = ++state;
        }
        return res;
    }

    /**
     * Splits the suffix and returns its second part up to the last '_' character,
     * or null if the suffix does not have the expected prefix or form.
     */
    public static String extractSuffix(String suffix, Logger2 logger) {
        if (!suffix.startsWith(ENCODED_PREFIX))
            return null;
        try {
            String[] sa = RegexHelpers.splitByPattern(suffix);
            if (sa.length != 2)
                return null;
            return sa[1].substring(0, sa[1].lastIndexOf('_'));
        } catch (Exception e) {
            logger.warn(DECODED_STRINGS[5]
                    + suffix + DECODED_STRINGS[6] + e);
            return null;
        }
    }

    /////////////////////////////////////////
    // End Misc helpers
    ////////////////////////////////////////
    public static boolean isValid(String s) {
        return StringHelpers.toBoolean(s);
    }


    // Describes the given parameter types as a String

    public static String describeTypes(Class[] ptypes) {
        int state = AgentFlags.state;
        StringBuilder sb = new StringBuilder();
        sb.append(EMPTY_PLACEHOLDER);
        int cpos = 0;
        while (ptypes != null && cpos < ptypes.length) {
            sb.append(ReflectionUtil.describe(ptypes[cpos]));
            if (cpos != ptypes.length - 1) {
                sb.append(DECODED_STRINGS[3]);
            }
            cpos++;
            if (state != 0) {
                break;
            }
        }
        sb.append(EMPTY_PLACEHOLDER);

        return sb.toString();
    }

    /**
     * Read Argument List, and describeTypes into String
     */

    public static String describeArgs(Object[] args) {
        int state = AgentFlags.state;
        StringBuilder buffer = new StringBuilder();
        buffer.append(EMPTY_PLACEHOLDER);
        int i = 0;
        while (i < args.length) {
            buffer.append(DECODED_STRINGS[10]).append(DECODED_STRINGS[7]);
            buffer.append(args[i] != null ? ReflectionUtil.describe(args[i].getClass()) : DECODED_STRINGS[4]);
            buffer.append(DECODED_STRINGS[9]).append(String.valueOf(args[i]))
                    .append(DECODED_STRINGS[8]);
            if (i != args.length - 1)
                buffer.append(DECODED_STRINGS[3]);
            i++;
            if (state != 0) {
                break;
            }
        }
        buffer.append(EMPTY_PLACEHOLDER);

        return buffer.toString();
    }

    public static String normalizeSeparators(String str, char sep) {
        if (isEmpty(str))
            return str;
        // Both ':' and '|' become sep; null or empty input is returned as it is.
        return str.replace(':', sep).replace('|', sep);
    }

    /**
     * A null s throws, and a negative len passes the length test and makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String truncateTo(String s, int len) {
        if (s.length() > len) {
            return s.substring(0, len);
        }
        return s;
    }

    /**
     * Each object is preceded by EMPTY_PLACEHOLDER and followed by DECODED_STRINGS[1]. A null
     * array yields only DECODED_STRINGS[2], which is also appended after the first object when
     * state is nonzero.
     */
    public static String joinObjects(Object[] objects) {
        int state = AgentFlags.state;
        StringBuilder sb = new StringBuilder();
        if (objects != null) {
            for (Object obj : objects) {
                sb.append(EMPTY_PLACEHOLDER);
                sb.append(String.valueOf(obj)).append(DECODED_STRINGS[1]);
                if (state != 0) {
                    break;
                }
            }
            if (state != 0) {
                sb.append(DECODED_STRINGS[2]);
            }
        } else {
            sb.append(DECODED_STRINGS[2]);
        }

        return sb.toString();
    }

    public static String stripSuffix(final String postfixHash) {
        return StringHelpers.toUpperCaseEnglish(postfixHash);
    }

    /**
     * Elements are converted with toString(), so a null element throws NullPointerException. The
     * separator goes only between elements.
     */
    public static String join(List list, String separator) {
        int state = AgentFlags.state;
        StringBuffer sb = new StringBuffer();
        for (int cpos = 0; cpos < list.size(); cpos++) {
            sb.append(list.get(cpos).toString());
            if (cpos < list.size() - 1) {
                sb.append(separator);
            }
            if (state != 0) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Each float widens to double exactly; a null arr throws at arr.length.
     */
    public static double[] toDoubleArray(float[] arr) {
        int state = AgentFlags.state;
        double[] result = new double[arr.length];

        for (int cpos = 0; cpos < result.length; cpos++) {
            result[cpos] = arr[cpos];
            if (state != 0) {
                break;
            }
        }

        return result;
    }

    public static String safeToString(Object o) {
        return StringHelpers.stringOf(o);
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int cpos = 0; cpos < chars.length; cpos++) {
            int key;
            switch (cpos % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[cpos] = (char) (chars[cpos] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * extractSuffix requires this text at the start of its input.
     */
    static final String ENCODED_PREFIX = decode("");
    /**
     * Callers use fixed positions 0 to 14 in this array of fifteen entries, so reordering entries
     * changes every one of those outputs.
     */
    private static final String[] DECODED_STRINGS = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};
    public static final String[] EMPTY_ARRAY = new String[]{};
}
