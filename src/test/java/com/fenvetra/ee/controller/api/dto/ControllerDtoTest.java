/*
 * Checks two controller DTOs: InstrumentationPoint.copy keeps the method definition and the
 * all-transactions flag and gives empty arrays when no metrics or gatherers were set, and
 * ActivityTraceTarget equality rests on class and method name.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControllerDtoTest {

    @Test
    void instrumentationPointWithoutMetricsOrGatherersIsCopied() {
        InstrumentationPoint point = new InstrumentationPoint();
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setClassName("com.acme.Orders");
        point.setMethodDefinition(method);
        point.setApplyForAllTransactions(true);

        InstrumentationPoint copy = point.copy();
        assertEquals("com.acme.Orders", copy.getMethodDefinition().getClassName());
        assertTrue(copy.isApplyForAllTransactions());
        // Empty arrays, not null, when nothing was set on the original.
        assertEquals(0, copy.getCustomMetricDefinitions().length);
        assertEquals(0, copy.getDataGathererConfigurations().length);
    }

    @Test
    void traceTargetsNamedByClassAndMethodStayDistinct() {
        // Three targets, one of them repeating a class and method pair, leave two in the set.
        assertEquals(2, new HashSet<Object>(Arrays.asList(new ActivityTraceTarget("com.acme.Orders", "add"),
                new ActivityTraceTarget("com.acme.Orders", "remove"), new ActivityTraceTarget("com.acme.Orders", "add"))).size());
    }
}
