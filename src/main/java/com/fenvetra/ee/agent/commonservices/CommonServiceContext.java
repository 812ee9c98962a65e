package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.AgentEventData;

/**
 * The agent's link to the controller it reports to.
 */
public interface CommonServiceContext {
    /**
     * Sends one agent event to the controller the agent reports to.
     */
    void sendEvent(AgentEventData event);
}
