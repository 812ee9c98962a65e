/*
 * Holds one thread's timing counters: four arrays of 1000 TimingCounter slots indexed by
 * transformation id, plus one clock that stamps start times. The constructor fills the slots and
 * registers the instance with MethodTimer so that collectSnapshot can sum it.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.util.AgentFlags;

class ThreadTimings
{
    public TimingCounter[] beginCounts = new TimingCounter[1000];
    public TimingCounter[] beginTimes = new TimingCounter[1000];
    public TimingCounter[] endCounts = new TimingCounter[1000];
    public TimingCounter[] endTimes = new TimingCounter[1000];
    /**
     * Holds the nanoTime of this thread's most recent start call, for both begin and end timing.
     */
    TimingCounter clock = new TimingCounter();

    public ThreadTimings() {
        boolean flowFlag = AgentFlags.flowFlag;
        initArray(this.beginCounts);
        initArray(this.beginTimes);
        initArray(this.endCounts);
        initArray(this.endTimes);
        MethodTimer.getThreadTimers().add(this);
        if (flowFlag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    private void initArray(TimingCounter[] array) {
        boolean flowFlag = AgentFlags.flowFlag;
        for (int i = 0; i < array.length; i++) {
            array[i] = new TimingCounter();
            if (flowFlag)
                break;
        }
    }
}
