package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S1 end to end: the example run under the packaged agent, with the agent's config naming one of its classes
 * for object tracking, shows the tracked object in the agent's log.
 */
class ObjectTrackingIT {
    @Test
    void theObjectsOfTheConfiguredClassShowInTheAgentLog() throws Exception {
        File jar = new File("target/appagent.jar").getAbsoluteFile();
        assertTrue(jar.isFile(), "mvn package makes " + jar);
        File classes = new File("target/example-classes");
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
                "example/ExampleApp.java", "example/OrderBook.java"));
        File config = new File(jar.getParentFile(), "appagent.properties");
        File agentLog = new File(jar.getParentFile(), "logs/agent.log");
        agentLog.delete();
        // the diagnostics' property names are hidden (empty): "DiagnosticsService." followed by nothing
        Files.write(config.toPath(), "DiagnosticsService.=OrderBook\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            List<String> command = new ArrayList<String>();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            if (!System.getProperty("java.specification.version").startsWith("1.")) {
                command.add("--add-opens");
                command.add("java.base/java.lang=ALL-UNNAMED");
            }
            command.add("-javaagent:" + jar.getPath());
            command.add("-cp");
            command.add(classes.getPath());
            command.add("ExampleApp");
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(classes, "out.txt")).start();
            assertTrue(process.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
        } finally {
            config.delete();
        }
        String log = new String(Files.readAllBytes(agentLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(Pattern.compile("(?m) - OrderBook\\d+$").matcher(log).find(), log);
    }
}
