/*
 * Checks that a LoggingCallProfiler registered with the delegators logs each interceptor callback
 * only while its log4j logger is at DEBUG. A capturing appender on the logger named after the
 * profiler class collects the lines. Both dispatch paths are driven: a class-bound interceptor
 * through a regular delegator, and an instance-bound one through the fast delegator. The static
 * state changed here, meaning the registered delegate and the logger's appender and level, is
 * restored in finally so later tests run unprofiled.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.util.AsyncLoggerTest;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Call profiling: the profiler the start registers writes each interceptor call the delegators make to its
 * logger while that logger is at debug level.
 */
class LoggingCallProfilerTest {

    /**
     * Empty callbacks: only the profiler's output around them matters.
     */
    public static class Profiled extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { }
        public void onMethodEnd(MethodExecutionEnvironment env) { }
    }

    public static class ProfiledFast implements IFastMethodInterceptor {
        public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params, int traceId) {
            return null;
        }
        public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                Throwable exception, Object payload, int traceId) { }
    }

    @Test
    void interceptorCallsAreLoggedWhileTheProfilersLoggerIsAtDebug() throws Exception {
        // Looked up by the profiler's class name, so the appender receives the profiler's lines.
        Logger logger = Logger.getLogger(LoggingCallProfiler.class.getName());
        AsyncLoggerTest.Capture appender = new AsyncLoggerTest.Capture();
        InterceptorDispatchTest.plugInBootFacades();
        // The test requires registerDelegate to accept the profiler, and it registers only after
        // the facades are plugged in.
        assertTrue(BaseMethodInterceptorDelegatorImpl.registerDelegate(new LoggingCallProfiler()));
        logger.addAppender(appender);
        try {
            InterceptorClassRegistryBoot.bindClass("profiled", Profiled.class);
            IMethodInterceptorDelegator d =
                    BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"profiled"}, new int[]{9});
            int fastId = FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ProfiledFast());
            IFastMethodInterceptorDelegator fast = BaseMethodInterceptorDelegatorBoot.getFastDelegator();
            MethodExecutionEnvironment env = new MethodExecutionEnvironment(this, "example.Shop", "order", new Object[0]);

            // At INFO, a full begin and end must produce no events at all.
            logger.setLevel(Level.INFO);
            d.safeOnMethodBegin(env);
            d.safeOnMethodEndNormal(env);
            assertTrue(appender.events.isEmpty(), appender.messages().toString());

            // At DEBUG, the same two calls plus one fast begin and end must give exactly four
            // lines, in call order.
            logger.setLevel(Level.DEBUG);
            d.safeOnMethodBegin(env);
            d.safeOnMethodEndNormal(env);
            Object payload = fast.safeOnMethodBegin(fastId, 1, this, "example.Shop", "order", null);
            fast.safeOnMethodEnd(fastId, 1, this, "example.Shop", "order", null, "done", null, payload);

            List<String> lines = appender.messages();
            assertEquals(4, lines.size(), lines.toString());
            // Lines for the regular path start with the interceptor class, the event, and the
            // target class and method.
            assertTrue(lines.get(0).startsWith(Profiled.class.getName() + " METHOD_BEGIN example.Shop.order: "), lines.get(0));
            assertTrue(lines.get(1).startsWith(Profiled.class.getName() + " METHOD_END example.Shop.order: "), lines.get(1));
            // Lines for the fast path name the target by its bound id after #, not by class and
            // method.
            assertTrue(lines.get(2).startsWith(ProfiledFast.class.getName() + " METHOD_BEGIN #" + fastId + ": "), lines.get(2));
            // The fast end line must finish with a whole number followed by ns.
            assertTrue(lines.get(3).matches(".*METHOD_END #" + fastId + ": \\d+ ns"), lines.get(3));
        } finally {
            // Clearing the static delegate stops profiling for later tests.
            BaseMethodInterceptorDelegatorImpl.registeredDelegate = null;
            logger.removeAppender(appender);
            // A null level makes the logger inherit its level from its parent again, as log4j
            // defines.
            logger.setLevel(null);
        }
    }
}
