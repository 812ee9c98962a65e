package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * Gives the JVM's Instrumentation, the kernel, and started services by type.
 */
public interface InstrumentationContext
{
   Instrumentation getInstrumentation();

   IKernel getKernel();

   IKernel getAgentConfig();

   String getBaseDir();

   String getBaseDirectory();

   String getInstanceName();

   /** @return the started service of that type, or null */
   Object get(Class<?> serviceType);
}
