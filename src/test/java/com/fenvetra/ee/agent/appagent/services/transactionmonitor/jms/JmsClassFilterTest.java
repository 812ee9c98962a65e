/*
 * Tests the JMS class filter by swapping its static include and exclude prefix sets, reached by
 * reflection, for test values, and putting the originals back after each test. setUp must save the
 * sets before it clears them. tearDown refills the same set objects, because the test holds
 * references to the filter's own sets and never replaces them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JmsClassFilterTest {
    private Set<String> included;
    private Set<String> excluded;
    /**
     * These are instance fields, so JUnit's default of one test instance per test gives each test
     * empty save buffers.
     */
    private final Set<String> savedIncluded = new HashSet<String>();
    private final Set<String> savedExcluded = new HashSet<String>();

    @SuppressWarnings("unchecked")
    private static Set<String> prefixes(String field) throws Exception {
        Field f = JmsClassFilter.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Set<String>) f.get(null);
    }

    @BeforeEach
    void setUp() throws Exception {
        included = prefixes("includedPrefixes");
        excluded = prefixes("excludedPrefixes");
        savedIncluded.addAll(included);
        savedExcluded.addAll(excluded);
        included.clear();
        excluded.clear();
    }

    @AfterEach
    void tearDown() {
        included.clear();
        included.addAll(savedIncluded);
        excluded.clear();
        excluded.addAll(savedExcluded);
    }

    private static boolean matches(String className) {
        return new JmsClassFilter().matches(new ClassContext(null, className));
    }

    @Test
    void includedPrefixWinsOverExcludedAndOthersPass() {
        // The prefixes are written with slashes while the names passed to matches use dots, and
        // the test expects them to match. A name under both prefixes is expected to be accepted,
        // so the included prefix wins.
        excluded.add("org/acme/jms/");
        included.add("org/acme/jms/client/");

        assertTrue(matches("org.acme.jms.client.Session"), "included prefix");
        assertFalse(matches("org.acme.jms.Internal"), "excluded prefix");
        assertTrue(matches("org.other.Queue"), "neither");
    }
}
