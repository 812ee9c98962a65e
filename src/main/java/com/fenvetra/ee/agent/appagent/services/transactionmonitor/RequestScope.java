package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The scope of the request a thread is currently serving.
 */
public interface RequestScope
{
}
