/*
 * Tests the transaction-detection config objects: how custom match points are compared, copied and
 * sorted, how an HTTP request data gatherer is deep-copied into another application, and how text
 * is parsed into config values. Each test builds its objects locally, so no state is shared
 * between tests. The assertions state the expected behaviour: component ids are left out of match
 * point equality, copies do not share parameter objects or header arrays with their source, and
 * unparseable text is reported either by an exception or by null depending on the parser.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fenvetra.ee.controller.api.dto.Application;
import com.fenvetra.ee.controller.api.dto.BusinessTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.NamingSchemeRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.MatchTypeParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

class TransactionDetectionConfigTest {

    /**
     * Builds a rule that matches the bean name exactly and the method name by prefix. Two calls
     * with the same arguments give rules that the equality test below expects to be equal.
     */
    private static EJBMatchRule ejbRule(String beanName, String method) {
        EJBMatchRule rule = new EJBMatchRule();
        rule.setEjbName(new StringMatch(StringMatchType.EQUALS, beanName));
        rule.setMethodMatchData(new StringMatch[] {new StringMatch(StringMatchType.STARTSWITH, method)});
        return rule;
    }

    @Test
    void matchPointsAreEqualByNameAndRule() {
        CustomMatchPointDefinition a = new CustomMatchPointDefinition("Checkout", ejbRule("OrderBean", "place"));
        CustomMatchPointDefinition b = new CustomMatchPointDefinition("Checkout", ejbRule("OrderBean", "place"));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Differs from a only in the method prefix, so the rule itself takes part in equality.
        assertNotEquals(a, new CustomMatchPointDefinition("Checkout", ejbRule("OrderBean", "cancel")));
        assertNotEquals(a, new CustomMatchPointDefinition("Refund", ejbRule("OrderBean", "place")));
        // A point with a null rule is still compared without error and is unequal to one with a
        // rule.
        assertNotEquals(a, new CustomMatchPointDefinition("Checkout", null));
    }

    @Test
    void deepCopyBelongsToNoComponentAndLeavesTheSourceAlone() {
        CustomMatchPointDefinition source = new CustomMatchPointDefinition("Checkout", ejbRule("OrderBean", "place"));
        // A nonzero component id is set so the copy can show that it is not carried over.
        source.setApplicationComponentId(42L);
        source.setEnabled(true);

        CustomMatchPointDefinition copy = new CustomMatchPointDefinition();
        // This deepCopy fills the target it is given, unlike the gatherer's deepCopy below, which
        // returns a new object.
        source.deepCopy(copy);
        // Equality holds even though the ids differ (42 against 0), so the component id is not
        // part of equals.
        assertEquals(source, copy);
        assertTrue(copy.isEnabled());
        assertEquals(0L, copy.getApplicationComponentId());
        assertEquals(42L, source.getApplicationComponentId());

        // Renaming the copy must leave the source's name and its DTO unchanged.
        copy.setName("Other");
        assertEquals("Checkout", source.getName());
        assertEquals(42L, source.toDTO().getApplicationComponentId());
    }

    @Test
    void higherPriorityRulesSortFirst() {
        List<CustomMatchPointDefinition> points = new ArrayList<CustomMatchPointDefinition>();
        // Priorities are added out of order (1, 9, 5). The expected result 9, 5, 1 shows that the
        // comparator sorts by rule priority in descending order.
        for (int priority : new int[] {1, 9, 5}) {
            EJBMatchRule rule = ejbRule("Bean" + priority, "m");
            rule.setPriority(priority);
            points.add(new CustomMatchPointDefinition("bt" + priority, rule));
        }
        Collections.sort(points, new MatchPointPriorityComparator());
        assertEquals(Arrays.asList("bt9", "bt5", "bt1"),
                Arrays.asList(points.get(0).getName(), points.get(1).getName(), points.get(2).getName()));
    }

    @Test
    void dataGathererCopyIsIndependentAndMovesToTheNewApplication() {
        HTTPRequestDataGathererConfig source = new HTTPRequestDataGathererConfig();
        source.setName("user");
        source.setApplicationId(1L);
        source.setGatherSessionId(true);
        source.setUserPrincipalEvalExpression("getUserName()");
        HTTPRequestParameter parameter = new HTTPRequestParameter();
        parameter.setName("user");
        parameter.setParameter("uid");
        // A single parameter is passed and is later read back as element 0 of the array.
        source.setRequestParameters(parameter);
        source.setHeaders("X-User");
        Application target = new Application();
        target.setId(7L);

        // The copy is assigned to the target application, so its id becomes 7 instead of the
        // source's 1.
        HTTPRequestDataGathererConfig copy = (HTTPRequestDataGathererConfig) source.deepCopy(target);
        assertEquals(7L, copy.getApplicationId());
        assertEquals("user", copy.getName());
        assertTrue(copy.isGatherSessionId());
        assertEquals("getUserName()", copy.getUserPrincipalEvalExpression());
        // The parameter is copied, not shared with the source.
        assertNotSame(parameter, copy.getRequestParameters()[0]);
        assertEquals("uid", copy.getRequestParameters()[0].getParameter());
        assertArrayEquals(new String[] {"X-User"}, copy.getHeaders());

        // Writing into the copy's header array leaves the source's array unchanged, so the array
        // itself is copied.
        copy.getHeaders()[0] = "X-Other";
        assertEquals("X-User", source.getHeaders()[0]);
        // Cookie names that were never set stay null in the copy rather than becoming an empty
        // array.
        assertNull(copy.getCookieNames());
    }

    @Test
    void textIsParsedIntoConfigValues() {
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, MatchTypeParser.parse("implements-interface"));
        // Empty text maps to the class-match type instead of throwing.
        assertEquals(POJOMatchType.MATCHES_CLASS, MatchTypeParser.parse(""));
        assertThrows(IllegalArgumentException.class, () -> MatchTypeParser.parse("nearby-class"));

        // The lower-case form with an underscore is accepted.
        assertEquals(JMSNamingSchemeType.CORRELATION_ID, NamingSchemeRegistry.findSchemeType("correlation_id"));
        assertThrows(IllegalArgumentException.class, () -> NamingSchemeRegistry.findSchemeType("no-such-scheme"));

        // "type;count" needs both parts and a known type
        assertNull(BusinessTransactionConfig.parse("bt", "no-count"));
        // A well-formed pair with an unknown type throws, whereas a missing count yields null.
        assertThrows(IllegalArgumentException.class, () -> BusinessTransactionConfig.parse("bt", "UNKNOWN;3"));
    }
}
