/*
 * Warning sink for boot-side classes; the second form also takes a throwable.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IAgentBootLogger {
    void warn(String message);

    void warn(String message, Throwable t);
}
