/*
 * Holds a major, minor, patch and build number plus a size tier parsed from a version string and a
 * label, and compares itself with other versions. The string constructor runs parseVersion then
 * detectSize, and any part that is empty or fails to match keeps its default of zero or SMALL. The
 * regex and size keywords are built at class load from fixed constants.
 */
package com.fenvetra.ee.util.version;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringConfigParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildVersion {
    private static final Pattern VERSION_PATTERN;
    int major = 0;
    int minor = 0;
    int patch = 0;
    int build = 0;
    ControllerVersion.Size size = ControllerVersion.Size.SMALL;
    private static final String PREFIX = fromXorChars("");
    private static final String HEADER = fromXorChars("");
    private static final String EMPTY_SUFFIX = "";
    private static final String FOOTER = fromXorChars("");
    private static final String LABEL = "";
    private static final String TAG = fromXorChars("");
    private static final String[] SIZE_KEYWORDS = {fromXorChars(""), fromXorChars(""), fromXorChars("")};

    static {
        Pattern compile = Pattern.compile(TAG);
        VERSION_PATTERN = compile;
    }

    public BuildVersion(String version, String label) {
        parseVersion(version);
        detectSize(label);
    }

    /**
     * Groups 1 to 3 fill major, minor and patch; group 4, if longer than one character, is read
     * without its first character as the build number.
     */
    private void parseVersion(String buildVersion) {
        if (StringConfigParser.isEmpty(buildVersion)) {
            return;
        }
        Matcher matcher = VERSION_PATTERN.matcher(buildVersion);
        if (!matcher.matches()) {
            return;
        }
        this.major = parseComponent(matcher.group(1));
        this.minor = parseComponent(matcher.group(2));
        this.patch = parseComponent(matcher.group(3));
        String buildPart = matcher.group(4);
        if (buildPart != null && buildPart.length() > 1) {
            this.build = parseComponent(buildPart.substring(1));
        }
    }

    /**
     * While AgentFlags.mode is 0 the first keyword match wins, checked in the order MEDIUM, LARGE,
     * HUGE; a label with none of them ends as SMALL, and a null label leaves size untouched.
     */
    private void detectSize(String label) {
        int mode = AgentFlags.mode;
        if (label == null) {
            return;
        }
        String lower = label.toLowerCase();
        if (lower.contains(SIZE_KEYWORDS[1])) {
            this.size = ControllerVersion.Size.MEDIUM;
            if (mode == 0) {
                return;
            }
        }
        if (lower.contains(SIZE_KEYWORDS[2])) {
            this.size = ControllerVersion.Size.LARGE;
            if (mode == 0) {
                return;
            }
        }
        if (lower.contains(SIZE_KEYWORDS[0])) {
            this.size = ControllerVersion.Size.HUGE;
            if (mode == 0) {
                return;
            }
        }
        this.size = ControllerVersion.Size.SMALL;
    }

    /**
     * Empty input gives 0; other non-numeric or overflowing text throws NumberFormatException out
     * to the caller.
     */
    public int parseComponent(String component) {
        if (StringConfigParser.isEmpty(component)) {
            return 0;
        }
        return Integer.parseInt(component);
    }

    /**
     * build stays 0 and size stays SMALL.
     */
    public BuildVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Lexicographic on major, minor and patch, ignoring build: 2.3.1 against 2.3.1 is true, 2.2.9
     * against 2.3.0 is false.
     */
    public boolean isAtLeast(BuildVersion otherVersion) {
        return this.major > otherVersion.major || (this.major == otherVersion.major && this.minor > otherVersion.minor) || (this.major == otherVersion.major && this.minor == otherVersion.minor && this.patch >= otherVersion.patch);
    }

    public boolean isSameAs(BuildVersion otherVersion) {
        return this.major == otherVersion.major && this.minor == otherVersion.minor && this.patch == otherVersion.patch;
    }

    public boolean isAtLeast(String comparisonVersion) {
        return isAtLeastVersion(new Version(comparisonVersion));
    }

    /**
     * Looks only at major and minor, so 4.2.0 counts as at least 4.2.7.
     */
    public boolean isAtLeastVersion(Version comparisonVersion) {
        return this.major > comparisonVersion.getMajor() || (this.major == comparisonVersion.getMajor() && this.minor >= comparisonVersion.getMinor());
    }

    public ControllerVersion.Size getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        // No separator sits between the parts, so 1.12.3 and 11.2.3 both print 1123.
        return this.major + "" + this.minor + "" + this.patch;
    }

    // Decodes an obfuscated string constant with a five-value rolling XOR key.
    private static String fromXorChars(String source) {
        char[] chars = source.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }
}
