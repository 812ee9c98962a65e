package com.fenvetra.ee.agent.util;

import org.apache.log4j.Level;

/**
 * The agent's logger as the error handlers see it: they log through it once they have handled an error.
 */
public interface AgentLogger2
{
    /**
     * The level is the log4j level the message is logged at; t may accompany the message.
     */
    void log(Object message, Throwable t, Level level);
}
