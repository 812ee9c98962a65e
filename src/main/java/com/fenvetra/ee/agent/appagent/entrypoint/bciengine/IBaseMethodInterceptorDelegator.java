/*
 * Switches every delegator takes; BaseMethodInterceptorDelegatorBoot pushes its disable,
 * agent-disabled, privileged-action and logger settings to each registered one.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IBaseMethodInterceptorDelegator {
    void disable();

    void enable();

    void setAgentDisabled(boolean disabled);

    void safeWarn(String message, Throwable ex);

    void safeError(Throwable ex);

    void setUsePrivilegedAction(boolean usePrivilegedAction);

    void setLogger(IAgentBootLogger logger);
}
