/*
 * Kernel contract: it exposes the install and log directories, the lifecycle and config managers
 * and the Instrumentation, and its start may fail with KernelStartException.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

public interface IKernel {

    public String getInstallDir();

    public String getLogsDir();

    LifeCycleManager getLifeCycleManager();

    IConfigManager getConfigManager();

    public void start() throws KernelStartException;

    public Instrumentation getInstrumentation();

   
}
