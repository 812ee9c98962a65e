/*
 * Tests the two warn interceptors that record objects in DiagnosticsManager. One records the
 * target of a call and the other a method's return value, each object at most once, and a single
 * counter caps both. DiagnosticsManager's maps and counter are static, so they are cleared before
 * each test.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectTrackingTest {

    static class Tracked {
    }

    @BeforeEach
    void reset() {
        DiagnosticsManager.getCreatedObjects().clear();
        DiagnosticsManager.getRegisteredObjects().clear();
        DiagnosticsManager.getTrackedCount().set(0);
    }

    /**
     * Simulates a call to work on the target, going through beforeMethod.
     */
    private static void invoke(Object target) {
        new InvokedObjectWarnInterceptor().beforeMethod(
                new MethodExecutionEnvironment(target, target.getClass().getName(), "work", new Object[0]));
    }

    /**
     * Simulates Factory.create returning the result, going through afterMethod.
     */
    private static void returned(Object result) {
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(null, "Factory", "create", new Object[0]);
        env.setReturnValue(result);
        new ReturnValueWarnInterceptor().afterMethod(env);
    }

    @Test
    void invokedObjectsAreTrackedOnceEachUpToTheCap() {
        List<Tracked> objects = new ArrayList<Tracked>();
        for (int i = 0; i < 30; i++) {
            objects.add(new Tracked());
        }
        invoke(objects.get(0));
        // A second call on the same object adds no entry.
        invoke(objects.get(0));
        assertEquals(1, DiagnosticsManager.getCreatedObjects().size());
        assertTrue(DiagnosticsManager.getCreatedObjects().get(objects.get(0)).toString().contains("Tracked"));

        for (Tracked t : objects) {
            invoke(t);
        }
        // Thirty distinct objects were invoked, but tracking stops at 25, with the map and the
        // counter agreeing.
        assertEquals(25, DiagnosticsManager.getCreatedObjects().size());
        assertEquals(25, DiagnosticsManager.getTrackedCount().get());

        // the cap is shared with the returned objects
        returned(new Tracked());
        // The registered map was empty, yet the returned object is not added, because the counter
        // already stands at 25.
        assertEquals(0, DiagnosticsManager.getRegisteredObjects().size());
    }

    @Test
    void returnedObjectsAreTrackedOnceEach() {
        Tracked kept = new Tracked();
        returned(kept);
        // The same object returned twice is counted once, so two distinct objects give 2.
        returned(kept);
        returned(new Tracked());
        assertEquals(2, DiagnosticsManager.getRegisteredObjects().size());
        assertEquals(2, DiagnosticsManager.getTrackedCount().get());
    }
}
