/*
 * Drives instrumented-call dispatch end to end. The kernel's registries and delegators are plugged
 * into the boot facades, interceptors are bound by id, and delegators built from id arrays are
 * called the way instrumented code calls them. The tests pin the order of begin and end calls, the
 * privileged path, isolation of throwing interceptors, suppression of reentrant dispatch, skipping
 * of a flagged slot, and the enable switch of the fast path. Every interceptor appends to the
 * shared calls list, which is cleared before each test, and warnings go to a logger installed per
 * test.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Interceptors bound through the boot-side facades, called through the delegators as premain plugs them in.
 */
public class InterceptorDispatchTest {
    /**
     * Static because the registry, not the test, creates the interceptor instances, and they have
     * no other way to reach the test.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static class First extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { calls.add("First.begin"); }
        public void onMethodEnd(MethodExecutionEnvironment env) { calls.add("First.end"); }
    }

    public static class Second extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { calls.add("Second.begin"); }
        /**
         * Records the return value seen at end, which shows that begin and end share one
         * environment.
         */
        public void onMethodEnd(MethodExecutionEnvironment env) { calls.add("Second.end:" + env.getReturnValue()); }
    }

    /**
     * Throws from both callbacks; the dispatch test expects each throw to become a warning instead
     * of reaching the caller.
     */
    public static class Throwing extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { throw new IllegalStateException("begin"); }
        public void onMethodEnd(MethodExecutionEnvironment env) { throw new IllegalStateException("end"); }
    }

    public static class Reentering extends AMethodInterceptor {
        /**
         * Set by the test before dispatch; volatile, so the interceptor sees the delegator it
         * should call back into.
         */
        static volatile IMethodInterceptorDelegator delegator;
        public void onMethodBegin(MethodExecutionEnvironment env) {
            calls.add("Reentering.begin");
            delegator.safeOnMethodBegin(env); // as if the interceptor ran instrumented code
        }
        public void onMethodEnd(MethodExecutionEnvironment env) { calls.add("Reentering.end"); }
    }

    /**
     * Fast-path interceptor: whatever begin returns comes back to end as the payload argument.
     */
    public static class Fast implements IFastMethodInterceptor {
        public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params, int traceId) {
            calls.add("Fast.begin:" + className + "." + methodName);
            return "payload";
        }
        public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                Throwable exception, Object payload, int traceId) {
            calls.add("Fast.end:" + returnValue + ":" + payload);
        }
    }

    /**
     * Per test instance, because JUnit makes a new instance for each test method, so the count
     * starts at zero in every test.
     */
    private final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Also per instance, so a return value set by one test does not leak into the next.
     */
    private final MethodExecutionEnvironment env =
            new MethodExecutionEnvironment(this, "example.Shop", "order", new Object[]{"book"});

    /** Plugs the kernel's registries and delegators into the boot-side facades, as the start does. */
    public static void plugInBootFacades() throws Exception {
        // Each call installs new registry objects, which is why plugIn binds its ids only after
        // calling this method. LoggingCallProfilerTest reuses it as well.
        InterceptorClassRegistryBoot.setRegisteredImplementation(new InterceptorClassRegistry());
        FastInterceptorClassRegistryBoot.setRegisteredImplementation(new FastInterceptorClassRegistry());
        BaseMethodInterceptorDelegatorBoot.setMethodDelegatorClass(MethodInterceptorDelegatorImpl.class);
        BaseMethodInterceptorDelegatorBoot.setFastDelegator(new FastMethodInterceptorDelegatorImpl());
    }

    @BeforeAll
    static void plugIn() throws Exception {
        plugInBootFacades();
        InterceptorClassRegistryBoot.bindClass("first", First.class);
        InterceptorClassRegistryBoot.bindClass("second", Second.class);
        InterceptorClassRegistryBoot.bindClass("throwing", Throwing.class);
        InterceptorClassRegistryBoot.bindClass("reentering", Reentering.class);
    }

    @BeforeEach
    void clear() {
        calls.clear();
        // A new logger in every test points warnings at this instance's list.
        BaseMethodInterceptorDelegatorBoot.setLogger(new IAgentBootLogger() {
            public void warn(String message) { warnings.add(message); }
            public void warn(String message, Throwable t) { warnings.add(message + t); }
        });
    }

    @AfterEach
    void reset() {
        // Restores the defaults after every test, so a test that changed them, or failed midway,
        // cannot affect the next one.
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(false);
        BaseMethodInterceptorDelegatorBoot.enable();
    }

    /**
     * Mimics an instrumented method that returns normally: begin, then the return value done, then
     * the normal end.
     */
    private void callInstrumentedMethod(IMethodInterceptorDelegator d) {
        d.safeOnMethodBegin(env);
        env.setReturnValue("done");
        d.safeOnMethodEndNormal(env);
    }

    @Test
    void boundInterceptorsGetBeginAndEndInReverseOrder() {
        IMethodInterceptorDelegator d =
                BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"first", "second"}, new int[]{1, 2});
        callInstrumentedMethod(d);
        // Ends run in reverse order of begins, so interceptors nest like calls: Second, bound
        // last, closes first.
        assertEquals(Arrays.asList("First.begin", "Second.begin", "Second.end:done", "First.end"), calls);
    }

    @Test
    void privilegedDispatchCallsEachInterceptorOnce() {
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(true);
        IMethodInterceptorDelegator d =
                BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"first", "second"}, new int[]{1, 2});
        callInstrumentedMethod(d);
        // The privileged path must produce exactly the same sequence, with no interceptor called
        // twice.
        assertEquals(Arrays.asList("First.begin", "Second.begin", "Second.end:done", "First.end"), calls);
    }

    @Test
    void throwingInterceptorDoesNotReachTheCallerNorStopTheOthers() {
        IMethodInterceptorDelegator d =
                BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"throwing", "second"}, new int[]{3, 4});
        callInstrumentedMethod(d);
        // A second end, this time the exceptional one, follows the normal one.
        d.safeOnMethodEndException(env);
        // Throwing adds no entries. Second sees both ends, and the exceptional end still finds the
        // return value done in the environment.
        assertEquals(Arrays.asList("Second.begin", "Second.end:done", "Second.end:done"), calls);
        // One warning each for Throwing's begin, normal end and exceptional end.
        assertEquals(3, warnings.size(), warnings.toString());
    }

    @Test
    void callsMadeFromInsideAnInterceptorAreNotDispatchedAgain() {
        Reentering.delegator = BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"reentering"}, new int[]{5});
        callInstrumentedMethod(Reentering.delegator);
        // The nested safeOnMethodBegin adds no second Reentering.begin, so dispatch made from
        // inside an interceptor is dropped rather than recursing.
        assertEquals(Arrays.asList("Reentering.begin", "Reentering.end"), calls);
    }

    @Test
    void brokenTransformationIsSkippedWhenClassesCantBeRetransformed() {
        IMethodInterceptorDelegator d =
                BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"first", "second"}, new int[]{6, 7});
        // The int paired with second is 7; flagging that slot skips Second alone, while First
        // still gets its begin and end.
        BreakTracker.BREAKER_ARRAY[7] = true;
        try {
            callInstrumentedMethod(d);
        } finally {
            // The array is static and shared, so the flag is cleared even if the call throws.
            BreakTracker.BREAKER_ARRAY[7] = false;
        }
        assertEquals(Arrays.asList("First.begin", "First.end"), calls);
    }

    @Test
    void disabledDelegatorCallsNoInterceptorUntilEnabled() {
        // Binding an instance returns the id that every fast-delegator call passes first.
        int id = FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Fast());
        IFastMethodInterceptorDelegator fast = BaseMethodInterceptorDelegatorBoot.getFastDelegator();

        // Begin's return value is handed back to end as the payload, which Fast records as
        // payload.
        Object payload = fast.safeOnMethodBegin(id, 1, this, "example.Shop", "order", null);
        fast.safeOnMethodEnd(id, 1, this, "example.Shop", "order", null, "done", null, payload);
        assertEquals(Arrays.asList("Fast.begin:example.Shop.order", "Fast.end:done:payload"), calls);

        calls.clear();
        // While the delegators are disabled, neither callback reaches the interceptor.
        BaseMethodInterceptorDelegatorBoot.disable();
        payload = fast.safeOnMethodBegin(id, 1, this, "example.Shop", "order", null);
        fast.safeOnMethodEnd(id, 1, this, "example.Shop", "order", null, "done", null, payload);
        assertTrue(calls.isEmpty(), calls.toString());

        // After enable, begin reaches the interceptor again and its payload comes back unchanged.
        BaseMethodInterceptorDelegatorBoot.enable();
        payload = fast.safeOnMethodBegin(id, 1, this, "example.Shop", "order", null);
        assertEquals("payload", payload);
        assertEquals(Collections.singletonList("Fast.begin:example.Shop.order"), calls);
    }
}
