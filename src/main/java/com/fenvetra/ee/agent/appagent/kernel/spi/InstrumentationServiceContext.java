/*
 * Combines the service and instrumentation contexts, and leads back to the agent context.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface InstrumentationServiceContext extends ServiceContext, InstrumentationContext
{
   AgentContext getAgentContext();
}
