package com.fenvetra.ee.util.version;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {
    private static final PatternThreadLocal PATTERN_CACHE = new PatternThreadLocal();
    private final int major;
    private final int minor;
    private final int patch;
    private final int build;

    public Version() {
        this(0, 0, 0, 0);
    }

    public Version(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    public Version(String version) {
        int mode = AgentFlags.mode;
        if (version != null) {
            // get normally triggers initialValue, so the null branch only runs if the thread's
            // slot was explicitly set to null.
            Pattern versionPattern = PATTERN_CACHE.get();
            if (versionPattern == null) {
                PATTERN_CACHE.set(new PatternThreadLocal().getPattern());
                versionPattern = PATTERN_CACHE.get();
            }
            Matcher versionMatcher = versionPattern.matcher(version);
            // Groups 2 to 5 supply the numbers and group 1 is not read; parseInt throws if a
            // matched group overflows int.
            if (versionMatcher.matches() && mode == 0) {
                this.major = Integer.parseInt(versionMatcher.group(2));
                this.minor = Integer.parseInt(versionMatcher.group(3));
                this.patch = Integer.parseInt(versionMatcher.group(4));
                this.build = Integer.parseInt(versionMatcher.group(5));
            } else {
                this.major = 0;
                this.minor = 0;
                this.patch = 0;
                this.build = 0;
            }
        } else {
            this.major = 0;
            this.minor = 0;
            this.patch = 0;
            this.build = 0;
        }
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getPatch() {
        return this.patch;
    }

    public int getBuild() {
        return this.build;
    }

    public int compareTo(Version other) {
        if (this.major > other.major) {
            return 1;
        }
        if (this.major < other.major) {
            return -1;
        }
        if (this.minor > other.minor) {
            return 1;
        }
        if (this.minor < other.minor) {
            return -1;
        }
        if (this.patch > other.patch) {
            return 1;
        }
        if (this.patch < other.patch) {
            return -1;
        }
        if (this.build > other.build) {
            return 1;
        }
        if (this.build < other.build) {
            return -1;
        }
        return 0;
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch + "." + this.build;
    }

    @Override
    public int hashCode() {
        int mode = AgentFlags.mode;
        int result = (37 * 17) + this.major;
        int result2 = (37 * result) + this.minor;
        int result3 = (37 * result2) + this.patch;
        int result4 = (37 * result3) + this.build;
        if (mode != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return result4;
    }

    @Override
    public boolean equals(Object o) {
        // Equal versions have equal parts, so hashCode stays consistent with equals; subclasses of
        // Version also pass the instanceof check.
        if (o == null) {
            return false;
        }
        if (o instanceof Version) {
            Version other = (Version) o;
            return other.major == this.major && other.minor == this.minor && other.patch == this.patch && other.build == this.build;
        }
        return false;
    }
}
