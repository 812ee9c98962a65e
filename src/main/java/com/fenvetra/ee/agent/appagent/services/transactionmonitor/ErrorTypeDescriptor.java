package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Describes a type of error the agent counts and reports.
 */
public interface ErrorTypeDescriptor
{
}
