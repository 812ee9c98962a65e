/*
 * Extends the agent service lifecycle with disable, enable and access to an underlying object.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ExtendedAgentService extends AgentService
{
   void hotDisable();

   void hotEnable();

   Object getServiceObject();
}
