/*
 * Covers TransactionClassScanner's scheduling and TransactionConfigStore's routes and handlers.
 * The first test installs an AgentConfiguration whose scheduler proxy records each call and
 * returns a handle that records call arguments. It then checks that start schedules a ServiceTask,
 * that disabling makes one call on the handle, and that enabling again schedules anew. The second
 * test registers a handler under a key and checks that routes match on both key and class name and
 * that notifications reach only a registered handler. tearDown clears the global configuration
 * delegate so that later tests do not see this scheduler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.fake;
import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.none;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionClassScannerTest {

    @AfterEach
    void tearDown() {
        ConfigurationHolder.setDelegate(null);
    }

    @Test
    void startSchedulesThePeriodicScanAndDisablingCancelsIt() {
        final List<Object[]> scheduled = new ArrayList<Object[]>();
        final List<Object> cancelled = new ArrayList<Object>();
        // The handle records the first argument of any call made on it, so the single TRUE
        // expected later is the argument of the one call that disabling makes.
        final ScheduledHandle handle = fake(ScheduledHandle.class, (p, m, a) -> cancelled.add(a[0]));
        // The scheduler records the argument array of every call and always returns the same
        // handle.
        ConfigurationHolder.setDelegate(new AgentConfiguration(fake(Scheduler.class, (p, m, a) -> {
            scheduled.add(a);
            return handle;
        }), null));
        InstrumentationService engine = fake(InstrumentationService.class, (p, m, a) -> none(m.getReturnType()));
        TransactionClassScanner scanner = new TransactionClassScanner(fake(Instrumentation.class, (p, m, a) -> null),
                engine, new TransactionConfigStore());

        // No switch property has been set, so start leaves the scanner enabled and schedules it.
        scanner.start(null);
        assertEquals(1, scheduled.size(), "enabled when the switch property is absent");
        Object[] args = scheduled.get(0);
        assertTrue(args[0] instanceof ServiceTask);
        // The task's service field points back at this scanner.
        assertSame(scanner, ((ServiceTask) args[0]).service);
        // args[1] and args[2] are 300000 and 900000, which are five and fifteen minutes in the
        // milliseconds unit given by args[3].
        assertEquals(300000L, args[1]);
        assertEquals(900000L, args[2]);
        assertEquals(AgentTimeUnit.MILLISECONDS, args[3]);

        scanner.setEnabled(false);
        assertEquals(Collections.singletonList(Boolean.TRUE), cancelled);
        // getState reports the switch as a string, "false" once disabled.
        assertEquals("false", scanner.getState());
        scanner.setEnabled(true);
        // Enabling again makes a fresh scheduling call rather than reusing the earlier handle.
        assertEquals(2, scheduled.size(), "scheduled again");
    }

    @Test
    void routesAreKeptPerHandlerAndTheHandlerIsTold() {
        TransactionConfigStore store = new TransactionConfigStore();
        final List<Object[]> told = new ArrayList<Object[]>();
        store.registerHandler("jms", new ConfigurationHandler() {
            public void onConfigurationChanged(String key, Set<String> classNames) {
                told.add(new Object[]{key, classNames});
            }
        });
        store.addRoute("jms", "org.acme.Listener");

        assertTrue(store.containsRoute("jms", "org.acme.Listener"));
        // Matching needs both parts: another class under "jms" and the same class under "web" are
        // both missing.
        assertTrue(!store.containsRoute("jms", "org.acme.Other") && !store.containsRoute("web", "org.acme.Listener"));
        assertTrue(store.notifyHandler("jms", "org.acme.Listener"));
        // The handler is given a set holding the one class name that was routed, under the key
        // used.
        assertEquals(Collections.singleton("org.acme.Listener"), told.get(0)[1]);
        assertTrue(!store.notifyHandler("web", "org.acme.Listener"), "no handler for that key");
    }
}
