/*
 * Tests compiling and evaluating ${...} templates. Properties resolve against the context object's
 * fields, including private ones and array elements, and malformed templates throw
 * ConfigurationException.
 */
package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpressionTemplateTest {

    static class Order {
        private final String id = "A-7";
        private final long[] amounts = {12L, 30L};
    }

    @Test
    void resolvesPropertiesAgainstTheContext() throws Exception {
        ExpressionTemplate template = ExpressionTemplate.compile("order ${id} paid ${amounts.[1]}!");
        // amounts.[1] picks index 1 of {12, 30}, giving 30.
        assertEquals("order A-7 paid 30!", template.evaluate(new Order()));
        assertEquals(template, ExpressionTemplate.compile("order ${id} paid ${amounts.[1]}!"));
    }

    @Test
    void refusesAnUnclosedPropertyAndRemembersTheFailure() {
        ConfigurationException first = assertThrows(ConfigurationException.class,
                () -> ExpressionTemplate.compile("${open"));
        ConfigurationException again = assertThrows(ConfigurationException.class,
                () -> ExpressionTemplate.compile("${open"));
        // The first failure is new, and the second comes from the remembered failure for the same
        // text.
        assertEquals(false, first.isCached());
        assertTrue(again.isCached());
        // A closing brace without an opening one also fails.
        assertThrows(ConfigurationException.class, () -> ExpressionTemplate.compile("a}b"));
    }
}
