package com.fenvetra.ee.agent.appagent.kernel.spi;

public abstract class KernelHolder {
    protected static ExitCallProvider instance;

    public static ExitCallProvider getInstance() {
        return instance;
    }
}
