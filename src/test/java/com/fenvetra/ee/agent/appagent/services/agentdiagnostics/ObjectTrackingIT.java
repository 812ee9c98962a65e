package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.AgentStartIT;
import org.junit.jupiter.api.Test;

import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example run under the packaged agent, with the agent's config naming one of its classes
 * for object tracking, shows the tracked object in the agent's log.
 */
class ObjectTrackingIT {
    @Test
    void theObjectsOfTheConfiguredClassShowInTheAgentLog() throws Exception {
        AgentStartIT.runTrackingOrderBook("ExampleApp");
        String log = AgentStartIT.agentLog();
        // (?m) makes $ match at every line end, so the tracked object's line may be anywhere in
        // the log.
        assertTrue(Pattern.compile("(?m) - OrderBook\\d+$").matcher(log).find(), log);
    }
}
