package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot logger used before the agent's logging is up: writes to standard out.
 */
public class SysOutAgentBootLogger implements IAgentBootLogger {
    public void warn(String message) {
        System.out.println(message);
    }

    public void warn(String message, Throwable t) {
        System.out.println(message);
        if (t != null) {
            // The stack trace goes to standard out too, right after the message.
            t.printStackTrace(System.out);
        }
    }
}
