package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.IBootMemoryUsageProvider;

import java.lang.management.MemoryUsage;

public interface MemoryUsageProvider extends IBootMemoryUsageProvider {
    long getUsedMemory();
    long getFreeMemory();
    /**
     * Get the current memory usage.
     *
     * @return memory usage.
     */
    MemoryUsage getMemoryUsage();
}
