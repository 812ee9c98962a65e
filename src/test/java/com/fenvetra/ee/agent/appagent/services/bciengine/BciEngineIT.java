package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.AgentStartIT;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * B12, B5 end to end: a program under the packaged agent, with the example's OrderBook woven, reads the engine's
 * MBean and has it rewrite OrderBook again.
 */
class BciEngineIT {
    private static String output;

    /** Runs under the agent: prints what the engine's MBean answers and uses OrderBook before and after. */
    public static class App {
        public static void main(String[] args) throws Exception {
            Class<?> book = Class.forName("OrderBook");
            Object orders = book.newInstance();
            Method place = book.getMethod("place", String.class, int.class);
            place.invoke(orders, "a", 10);
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName engine = new ObjectName(BciEngineIT.class.getPackage().getName() + ":type=BCIEngineInfoProvider");
            System.out.println("transformed " + server.getAttribute(engine, "NumberOfTransformedClasses"));
            Object forced = server.invoke(engine, "forceRetransform", new Object[]{"OrderBook"}, new String[]{String.class.getName()});
            System.out.println("forced " + forced + " " + server.getAttribute(engine, "NumberOfClassesRetransformed"));
            place.invoke(orders, "b", 20);
            System.out.println("total " + book.getMethod("total").invoke(orders));
        }
    }

    @BeforeAll
    static void run() throws Exception {
        File config = new File(AgentStartIT.JAR.getParentFile(), "appagent.properties");
        Files.write(config.toPath(), "DiagnosticsService.=OrderBook\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            output = AgentStartIT.runUnderAgent(App.class.getName());
        } finally {
            config.delete();
        }
    }

    @Test
    void theEngineMBeanIsRegisteredWithItsCounts() {
        assertTrue(output.contains("transformed 1"), output);
    }

    @Test
    void aClassTheEngineRewroteIsRewrittenAgainAndKeepsWorking() {
        assertTrue(output.contains("forced true 1"), output);
        assertFalse(output.contains("schema"), output);
        assertTrue(output.contains("total 30"), output);
    }
}
