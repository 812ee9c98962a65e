/*
 * Tests for the numeric part-by-part ordering, equality and hashing of Version, and for
 * BuildVersion's three-part checks, including its check against a four-part Version.
 */
package com.fenvetra.ee.util.version;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersionTest {

    @Test
    void comparesPartByPart() {
        Version v4520 = new Version(4, 5, 2, 0);
        // The third part decides first (2 > 1), so the lower fourth part does not matter.
        assertTrue(v4520.compareTo(new Version(4, 5, 1, 9)) > 0);
        // Parts compare as numbers: 5 < 10, where text comparison would put "10" first.
        assertTrue(v4520.compareTo(new Version(4, 10, 0, 0)) < 0);
        assertTrue(v4520.compareTo(new Version(4, 5, 2, 1)) < 0);
        assertTrue(v4520.isAtLeast(new Version(4, 5, 2, 0)));
        assertFalse(v4520.isAtLeast(new Version(5, 0, 0, 0)));
        assertEquals("4.5.2.0", v4520.toString());
    }

    @Test
    void equalVersionsHashAlikeAndAMissingOneIsZero() {
        assertEquals(new Version(1, 2, 3, 4), new Version(1, 2, 3, 4));
        assertEquals(new Version(1, 2, 3, 4).hashCode(), new Version(1, 2, 3, 4).hashCode());
        assertNotEquals(new Version(1, 2, 3, 4), new Version(1, 2, 4, 3));
        assertNotEquals(new Version(), null);
        // A null version string must give the same value as the no-argument constructor.
        assertEquals(new Version(), new Version((String) null));
    }

    @Test
    void buildVersionComparesMajorMinorPatch() {
        BuildVersion v = new BuildVersion(4, 5, 6);
        assertTrue(v.isAtLeast(new BuildVersion(4, 5, 6)));
        // Earlier parts decide: minor 5 > 4 wins although patch 6 < 9.
        assertTrue(v.isAtLeast(new BuildVersion(4, 4, 9)));
        assertTrue(v.isAtLeast(new BuildVersion(3, 9, 9)));
        assertFalse(v.isAtLeast(new BuildVersion(4, 5, 7)));
        assertFalse(v.isAtLeast(new BuildVersion(5, 0, 0)));
        assertTrue(v.isSameAs(new BuildVersion(4, 5, 6)));
        assertTrue(v.isAtLeastVersion(new Version(4, 5, 9, 0)));
        assertFalse(v.isAtLeastVersion(new Version(4, 6, 0, 0)));
    }
}
