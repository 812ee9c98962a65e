/*
 * Installs a proxy kernel whose diagnostics return a recording error handler, then installs the
 * agent logger factory so that log4j hands out AgentLogger instances. The tests check that error
 * and warn calls reach the handler with message, throwable and level. They also check that
 * AgentLogger.enter and exit turn debug output on and off. The previous logger repository is saved
 * before the factory is installed and restored afterwards, and the kernel is cleared.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.SafeErrorHandler;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LoggerRepository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentLoggerTest {

    /**
     * Holds one entry per handler call, as source, throwable and level, in call order.
     */
    private final List<Object[]> handled = new ArrayList<Object[]>();
    private LoggerRepository previous;

    /** The kernel's error handler, as the kernel hands it to each AgentLogger. */
    private final SafeErrorHandler handler = new SafeErrorHandler() {
        public void safeHandleError(Object source, Throwable error, Level level) {
            handled.add(new Object[]{source, error, level});
        }

        public boolean safeIsHandleErrorAlreadyCalled() {
            return false;
        }
    };

    @BeforeEach
    void installKernelAndFactory() {
        AgentKernel kernel = (AgentKernel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AgentKernel.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getDiagnostics")) {
                            return handler;
                        }
                        // A proxy that returns null for a primitive return type throws
                        // NullPointerException, so boolean methods answer false and every other
                        // method gets null.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        JavaAgentBootExtension.getInstance().setBootServiceProvider(kernel);
        // Read before install, so that restore can bring back the repository that was active
        // before the factory.
        previous = LogManager.getLoggerRepository();
        LoggerFactoryImpl.install();
    }

    @AfterEach
    void restore() {
        LogManager.setRepositorySelector(new DefaultRepositorySelector(previous), null);
        JavaAgentBootExtension.getInstance().setBootServiceProvider(null);
    }

    @Test
    void agentLoggersHandOffErrorsAndWarningsToTheKernelsHandler() {
        Logger logger = Logger.getLogger("agent-logger-test");
        assertTrue(logger instanceof AgentLogger);
        IllegalStateException failure = new IllegalStateException("failed");
        logger.error("error line", failure);
        logger.warn("warn line", failure);

        assertEquals(2, handled.size());
        // The handler receives the log message as its source argument.
        assertEquals("error line", handled.get(0)[0]);
        assertSame(failure, handled.get(0)[1]);
        assertSame(Level.ERROR, handled.get(0)[2]);
        assertSame(Level.WARN, handled.get(1)[2]);
    }

    @Test
    void debugBlocksForceDebugOutputOnTheirThread() {
        Logger logger = Logger.getLogger("agent-logger-block-test");
        logger.setLevel(Level.INFO);
        assertTrue(!logger.isDebugEnabled());
        AgentLogger.enter();
        try {
            assertTrue(logger.isDebugEnabled());
        } finally {
            AgentLogger.exit();
        }
        assertTrue(!logger.isDebugEnabled());
    }
}
