/*
 * Starts a MemoryMonitorThread bound to this holder and stops it by interrupting it.
 */
package com.fenvetra.ee.agent.util;

public class WorkerThreadHolder
{
    private Thread worker;

    public void start()
    {
        worker = new MemoryMonitorThread(this);
        worker.start();
    }

    public void stop()
    {
        worker.interrupt();
    }
}
