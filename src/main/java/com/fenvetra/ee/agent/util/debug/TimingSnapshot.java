/*
 * Groups one thread's three counter arrays by reference. reset zeroes every counter in place, so
 * the owning thread's live counters restart from zero.
 */
package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.agent.util.AgentFlags;

public class TimingSnapshot
{
	public TimingCounter[] startTimes, counts, durations;

	public TimingSnapshot(TimingCounter[] startTimes, TimingCounter[] counts, TimingCounter[] durations)
	{

		this.startTimes = startTimes;
		this.counts = counts;
		this.durations = durations;
	}

	public void reset()
	{int guard=AgentFlags.guardCounter;
		clearCounters(startTimes);
		clearCounters(counts);
		clearCounters(durations);
		if(AgentFlags.guardToggle){guard++;AgentFlags.guardCounter=guard;}
	}

	private void clearCounters(TimingCounter[] counters)
	{int guard=AgentFlags.guardCounter;
		TimingCounter array[]=counters;
			for (TimingCounter c : array)
			{

				c.value = 0;
				if(guard!=0)
					break;
			}
	}
}
