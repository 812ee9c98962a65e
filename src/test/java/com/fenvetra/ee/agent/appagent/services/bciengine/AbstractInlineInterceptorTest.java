/*
 * Checks that constructing a second interceptor of the same class while a call is open leaves the
 * first call's state intact. Timing records each hook it runs in a static list, and the test
 * compares that list after one start and end.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractInlineInterceptorTest {

    static final List<String> events = new ArrayList<String>();

    static class Timing extends AbstractInlineInterceptor {
        protected void methodEntryTemplateNonInline() {
            events.add("entry");
        }

        protected void methodExitTemplateNonInline() {
            events.add("exit " + getStartTime());
        }

        protected void methodExitExceptionTemplateNonInline() {
            events.add("thrown");
        }
    }

    @Test
    void anInterceptorMadeWhileACallIsOpenLeavesThatCallsExitToRun() {
        Timing first = new Timing();
        first.methodStart(this, "C", "m", new Object[0], 0, null);
        new Timing();
        // The 7L handed to methodEnd is expected to come back as getStartTime() in the exit hook,
        // which gives "exit 7".
        first.methodEnd(this, "C", "m", new Object[0], null, 7L, 0, null);
        assertEquals(Arrays.asList("entry", "exit 7"), events);
    }
}
