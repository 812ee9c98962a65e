/*
 * Static helpers that turn names and patterns into the string form used for method signatures.
 * convertName sends names for which containsSeparator is true to convertSuffixed and all others to
 * encodeName. encodeName first consults a fixed lookup table and otherwise builds a wrapped form.
 * The class also converts dotted class names to slash form and converts whole lists. The lookup
 * table and tag strings are built once at class load by decodeChars.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternUtil
{   
    public static String encodeName(String s)
    {
        // A table hit is returned unchanged. The map is read twice, so a key mapped to null
        // behaves like a miss.
        if (patterns.get(s) != null)
        {
            return patterns.get(s);
        }
        else
        {
            // A table miss builds the result from s surrounded by fixed text; s must be non-null.
            StringBuffer buf = new StringBuffer();
            buf.append(""); 
            buf.append(s.replace("", ""));
            buf.append("");
            return buf.toString();
        }
    }

    public static String convertName(String s)
    {
        if (PatternUtil.containsSeparator(s))
        {
            return convertSuffixed(s);
        }
        else
        {
            return PatternUtil.encodeName(s);
        }
    }

    public static String convertSuffixed(String s)
    {
        StringBuffer buf = new StringBuffer();
        // Splits s at the index returned by indexOf into a tail and a head. The tail goes through
        // MatchFactory.appendPattern and is written first, and the encoded head follows it.
        String suffix = s.substring(s.indexOf(""), s.length());
        String name = s.substring(0, s.indexOf(""));
        MatchFactory.appendPattern(buf, suffix, "");
        buf.append(PatternUtil.encodeName(name));
        return buf.toString();
    }

    /**
     * Example: "java.lang.String" becomes "java/lang/String"; a null name throws
     * NullPointerException.
     */
    public static String normalize(String className)
    {
        return className.replace('.', '/');
    }

    // the match with its dots made slashes; a regular expression is kept as it is, as its dots may be wildcards
    public static StringMatch normalize(StringMatch match)
    {
        // For any other match type, a new StringMatch with the same type and the converted pattern
        // is returned, so the argument is never modified.
        return match.getMatchType() == StringMatchType.REGEX ? match
                : new StringMatch(match.getMatchType(), normalize(match.getMatchPattern()));
    }

    public static boolean containsSeparator(String s)
    {
        return (s.indexOf("") > 0);
    }

    public static void touchMarker(String[] patterns)
    {
        String marker = PatternUtil.marker;
    }

    public static String[] convertAll(List<String> patterns)
	{
        int userCount = AgentFlags.setting85;
        
		// The result has one slot per input, converted in list order.
		String[] result = new String[patterns.size()];

		for (int i =0; i < patterns.size(); i++)
		{
			result[i] = PatternUtil.convertName(patterns.get(i));
			if (userCount != 0) break;
		}

		return result;
	}

    /**
     * Only a single-character string has its character XOR-ed with 0x60 before decoding; longer
     * strings pass through unchanged.
     */
    private static char[] prepareChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char)(chars[0] ^ 0x60);
        }
        return chars;
    }

    // XOR-decodes the characters in place with a five-key cycle
    private static String decodeChars(char[] chars)
    {
    char[] decoded;
    int length;
        char[] source = chars;
        for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
            decoded[i] ^= ((i % 5) == 0)? 4:(((i % 5) == 1)? 35:(((i % 5) == 2)? 12:(((i % 5) == 3)? 113:96)));
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(decoded).intern();
    }

    /**
     * The field initializers call static methods, which can run even though later fields are not
     * set yet; the initializers run in textual order.
     */
    private static final String marker = decodeChars(prepareChars(""));

    public static final String separator = "";
    public static final String openTag = decodeChars(prepareChars(""));
    public static final String closeTag = "";
    public static final String escape = "";

    /**
     * The map must be created before the static block below fills it. Static initializers run in
     * textual order, so moving the block above this line would call put on null.
     */
    static Map<String,String> patterns = new HashMap<String,String>();
    static {
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");  
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
        patterns.put(decodeChars(prepareChars("")), "");
    }
}
