package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.AgentStartIT;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S1 end to end: the example run under the packaged agent, with the agent's config naming one of its classes
 * for object tracking, shows the tracked object in the agent's log.
 */
class ObjectTrackingIT {
    @Test
    void theObjectsOfTheConfiguredClassShowInTheAgentLog() throws Exception {
        File config = new File(AgentStartIT.JAR.getParentFile(), "appagent.properties");
        // the diagnostics' property names are hidden (empty): "DiagnosticsService." followed by nothing
        Files.write(config.toPath(), "DiagnosticsService.=OrderBook\n".getBytes(StandardCharsets.ISO_8859_1));
        try {
            AgentStartIT.runExample();
        } finally {
            config.delete();
        }
        String log = AgentStartIT.agentLog();
        assertTrue(Pattern.compile("(?m) - OrderBook\\d+$").matcher(log).find(), log);
    }
}
