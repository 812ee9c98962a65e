package com.fenvetra.ee.agent.appagent;

import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example program run under the packaged agent in a child JVM.
 */
public class AgentStartIT {
    /**
     * Absolute, so the -javaagent argument and the log path do not depend on the working
     * directory.
     */
    public static final File JAR = new File("target/appagent.jar").getAbsoluteFile();
    public static final File AGENT_LOG = new File(JAR.getParentFile(), "logs/agent.log");

    public static String runExample() throws Exception {
        return runUnderAgent("ExampleApp");
    }

    /**
     * Compiles the example, runs the main class (of the example or the tests) under the packaged agent with a fresh
     * agent log and returns what it printed.
     */
    public static String runUnderAgent(String mainClass) throws Exception {
        // Needs the packaged agent jar, so run this after mvn package.
        assertTrue(JAR.isFile(), "mvn package makes " + JAR);
        File classes = new File("target/example-classes");
        classes.mkdirs();
        // Needs a JDK, since getSystemJavaCompiler returns null on a plain JRE; exit code 0 means
        // both example sources compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "example/ExampleApp.java", "example/OrderBook.java"));
        // Deleted first so agentLog shows only this run.
        AGENT_LOG.delete();

        List<String> command = new ArrayList<String>();
        // The child runs on the same Java installation as the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Java 9 and later no longer report versions as 1.x, and there java.lang must be opened to
        // classpath code.
        if (!System.getProperty("java.specification.version").startsWith("1.")) {
            command.add("--add-opens");
            command.add("java.base/java.lang=ALL-UNNAMED");
        }
        command.add("-javaagent:" + JAR.getPath());
        command.add("-cp");
        // The test classes are on the path so their main classes can be run as well as the
        // example.
        command.add(classes.getPath() + File.pathSeparator + "target/test-classes");
        command.add(mainClass);
        // output to a file: reading the pipe would block past the timeout if the child hung
        File out = new File(classes, "start-out.txt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // The output is read and shown whether or not the child finished; exitValue is asked only
        // after the exit is asserted, because it throws while the process still runs.
        boolean exited = process.waitFor(120, TimeUnit.SECONDS);
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(exited, output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /** Runs the main class under the agent with the agent's config naming the example's OrderBook for object tracking. */
    public static String runTrackingOrderBook(String mainClass) throws Exception {
        // Written next to the jar and removed in finally, so later runs start without tracking.
        File config = new File(JAR.getParentFile(), "appagent.properties");
        // the diagnostics' property names are hidden (empty): "DiagnosticsService." followed by nothing
        Files.write(config.toPath(), "DiagnosticsService.=OrderBook\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            return runUnderAgent(mainClass);
        } finally {
            config.delete();
        }
    }

    public static String agentLog() throws Exception {
        return new String(Files.readAllBytes(AGENT_LOG.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void agentStartsItsKernelAndServicesAndTheApplicationRunsOn() throws Exception {
        String output = runExample();

        assertFalse(output.contains("Agent start failed"), output);
        assertTrue(output.contains("ExampleApp: 4 orders [item-1, item-3, item-4, item-5], total 130"), output);
        String log = agentLog();
        assertTrue(log.contains("Agent service started: com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService"), log);
        assertTrue(log.contains("Agent kernel started"), log);
        // The stop entry shows the agent's shutdown ran before the child exited.
        assertTrue(log.contains("Agent kernel stopped"), log);
    }
}
