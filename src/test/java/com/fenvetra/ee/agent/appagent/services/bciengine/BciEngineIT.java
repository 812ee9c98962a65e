/*
 * Runs App under the packaged agent through AgentStartIT, with OrderBook woven, and keeps its
 * output for all the tests. App reads the engine MBean's counts, forces a retransform of
 * OrderBook, and keeps using the class afterwards. It then prints the transaction monitor's state
 * and the scheduler's run count for ClassBatchTask, which the tests match as text.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentStartIT;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.util.javaspecific.scheduler.TaskScheduler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A program under the packaged agent, with the example's OrderBook woven, reads the engine's
 * MBean, has it rewrite OrderBook again, and finds the transaction scanner and the loaded-class batch started.
 */
class BciEngineIT {
    /**
     * Output of the single run in run, shared by every test.
     */
    private static String output;

    /**
     * Runs under the agent: prints what the engine's MBean answers, uses OrderBook before and after, then prints the
     * transaction monitor's state and how often the scheduler has run the loaded-class batch.
     */
    public static class App {
        public static void main(String[] args) throws Exception {
            // OrderBook is loaded by name and used through reflection, so this class has no
            // compile-time reference to it.
            Class<?> book = Class.forName("OrderBook");
            Object orders = book.newInstance();
            Method place = book.getMethod("place", String.class, int.class);
            place.invoke(orders, "a", 10);
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The MBean's domain is this test's package name, with type BCIEngineInfoProvider.
            ObjectName engine = new ObjectName(BciEngineIT.class.getPackage().getName() + ":type=BCIEngineInfoProvider");
            System.out.println("transformed " + server.getAttribute(engine, "NumberOfTransformedClasses"));
            // The signature array names String, the type of the operation's one parameter, so the
            // server can select forceRetransform.
            Object forced = server.invoke(engine, "forceRetransform", new Object[]{"OrderBook"}, new String[]{String.class.getName()});
            System.out.println("forced " + forced + " " + server.getAttribute(engine, "NumberOfClassesRetransformed"));
            place.invoke(orders, "b", 20);
            System.out.println("total " + book.getMethod("total").invoke(orders));

            System.out.println("monitor " + JavaAgentBootExtension.getInstance().getTransactionMonitor().getState());
            // TaskStats is found by name in the scheduler's package, and setAccessible lets its
            // static getCounters be called reflectively.
            Method counters = Class.forName(TaskScheduler.class.getPackage().getName() + ".TaskStats").getDeclaredMethod("getCounters");
            counters.setAccessible(true);
            Map<?, ?> runs = (Map<?, ?>) counters.invoke(null);
            // Polls every 100 ms, up to 300 times (about 30 seconds), until ClassBatchTask shows
            // up in the counters.
            for (int i = 0; i < 300 && runs.get(ClassBatchTask.class.getName()) == null; i++) {
                Thread.sleep(100);
            }
            System.out.println("batch runs " + runs.get(ClassBatchTask.class.getName()));
        }
    }

    @BeforeAll
    static void run() throws Exception {
        output = AgentStartIT.runTrackingOrderBook(App.class.getName());
    }

    @Test
    void theEngineMBeanIsRegisteredWithItsCounts() {
        // Only OrderBook had been transformed when the attribute was read.
        assertTrue(output.contains("transformed 1"), output);
    }

    @Test
    void aClassTheEngineRewroteIsRewrittenAgainAndKeepsWorking() {
        // The forced retransform returned true and raised the retransformed count to 1.
        assertTrue(output.contains("forced true 1"), output);
        assertFalse(output.contains("schema"), output);
        // 10 + 20 from the two place calls, made before and after the retransform.
        assertTrue(output.contains("total 30"), output);
    }

    @Test
    void theTransactionScannerAndTheLoadedClassBatchStartWithTheAgent() throws Exception {
        assertTrue(output.contains("monitor true"), output);
        assertTrue(AgentStartIT.agentLog().contains(" - 900000"), AgentStartIT.agentLog());
        // Any nonzero count means the batch task ran at least once before App exited.
        assertTrue(output.matches("(?s).*batch runs [1-9].*"), output);
    }
}
