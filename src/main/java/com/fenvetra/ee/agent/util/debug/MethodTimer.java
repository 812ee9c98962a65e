/*
 * Times code sections per thread and periodically logs the totals. Each thread's first start while
 * timing is on creates three counter arrays indexed by MethodTimer$Id ordinal (start time, hits,
 * summed duration) and registers them in snapshots. stop adds the elapsed nanoseconds and one hit
 * for that id. report and snapshot clear enabled while they run, so start and stop return early,
 * then aggregate sums every registered thread's counters and zeroes them.
 */
package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.Vector;

public class MethodTimer
{
	/**
	 * Gate checked by start and stop; report and snapshot set it false for their duration and
	 * restore it in finally.
	 */
	private static boolean enabled = true;
	private static final Logger logger = Logger.getLogger(xorDecode(prepareChars("")));
	static final MethodTimer$Id[] timedIds;
	/**
	 * Indexed by ordinal, so enabledIds[id.ordinal()] is true only for ids listed in timedIds; the
	 * begin and end helpers check it before calling start or stop.
	 */
	public static final boolean[] enabledIds;
	/** Start time of each timed id on the current thread **/
	static ThreadLocal<TimingCounter[]> startTimes;
	/** Tracks the number of executions **/
	static ThreadLocal<TimingCounter[]> hitCounts;
	/** Tracks the summation of the execution duration **/
	static ThreadLocal<TimingCounter[]> totalTimes;

	/**
	 * One entry per thread that has called start while enabled, each holding that thread's arrays
	 * by reference, so aggregate reads and resets the live counters.
	 */
	static Vector<TimingSnapshot> snapshots;
	private static final String[] strings = {
		xorDecode(prepareChars("")),
		xorDecode(prepareChars("")),
		xorDecode(prepareChars(""))
	};

	/**
	 * Call only after beginReadHeader on the same thread, since stop subtracts the start value
	 * stored there.
	 */
	public static void endReadHeader()
	{
		if (MethodTimer.enabledIds[MethodTimer$Id.EUMReadHeader.ordinal()])
		{

			MethodTimer.stop(MethodTimer$Id.EUMReadHeader);
		}
	}

	public static void beginReadHeader()
	{
		if (MethodTimer.enabledIds[MethodTimer$Id.EUMReadHeader.ordinal()])
		{

			MethodTimer.start(MethodTimer$Id.EUMReadHeader);
		}
	}

	public static void endTxBegin()
	{
		if (MethodTimer.enabledIds[MethodTimer$Id.EUMOnTxBegin.ordinal()])
		{

			MethodTimer.stop(MethodTimer$Id.EUMOnTxBegin);
		}
	}

	public static void beginTxBegin()
	{
		if (MethodTimer.enabledIds[MethodTimer$Id.EUMOnTxBegin.ordinal()])
		{

			MethodTimer.start(MethodTimer$Id.EUMOnTxBegin);
		}
	}

	public static void endWatchCheck()
	{
		if (MethodTimer.enabledIds[MethodTimer$Id.EUMWatchCheck.ordinal()])
		{

			MethodTimer.stop(MethodTimer$Id.EUMWatchCheck);
		}
	}

	static
	{

		// No ids are timed by default
		timedIds = new MethodTimer$Id[]{
		};

		// With timedIds empty, every entry stays false and the begin and end helpers do nothing.
		enabledIds = new boolean[MethodTimer$Id.values().length];
		for (int i = 0; i < enabledIds.length; i++)
		{

			enabledIds[i] = MethodTimer.isTimed(i);
		}

		// This tests the number of ids, not the number of timed ids, so the report task is
		// scheduled whenever MethodTimer$Id has any values.
		if (MethodTimer.enabledIds.length > 0)
		{

			// Report the collected timings every minute
			final long interval = 60L;
			ConfigurationHolder.getServiceComponent().scheduleRepeating(
					new ReportTask(),
					interval,
					interval,
					AgentTimeUnit.SECONDS);
		}

		MethodTimer.startTimes = new ThreadLocal<TimingCounter[]>();
		MethodTimer.hitCounts = new ThreadLocal<TimingCounter[]>();
		MethodTimer.totalTimes = new ThreadLocal<TimingCounter[]>();
		MethodTimer.snapshots = new Vector<TimingSnapshot>();
	}

	/**
	 * Linear scan of timedIds comparing ordinals, so its cost grows with timedIds.
	 */
	private static boolean isTimed(int index)
	{ MethodTimer$Id[] ids=timedIds;
			for (MethodTimer$Id timedId : ids)
			{

				if (timedId.ordinal() == index)
				{

					return true;
				}
			}

		return false;
	}

	public static void start(MethodTimer$Id id)
	{

		if (!MethodTimer.enabled)
		{

			return;
		}

		// A null array means this thread has not started timing yet; all three arrays are created
		// together and registered once, so later calls reuse them.
		if (MethodTimer.startTimes.get() == null)
		{

			TimingCounter counter = new TimingCounter();
			MethodTimer.startTimes.set(MethodTimer.newCounters());
			MethodTimer.startTimes.get()[id.ordinal()] = counter;
			MethodTimer.hitCounts.set(MethodTimer.newCounters());
			MethodTimer.totalTimes.set(MethodTimer.newCounters());
			MethodTimer.snapshots.add(new TimingSnapshot(MethodTimer.startTimes.get(), MethodTimer.hitCounts.get(), MethodTimer.totalTimes.get()));
		}

		MethodTimer.startTimes.get()[id.ordinal()].value = System.nanoTime();
	}

	/**
	 * Each stop must follow a start for the same id on the same thread; the duration added is now
	 * minus that slot's stored start.
	 */
	public static void stop(MethodTimer$Id id)
	{

		// a thread whose first start came while timing was off has no counters yet
		if (!MethodTimer.enabled || MethodTimer.startTimes.get() == null)
		{

			return;
		}

		MethodTimer.totalTimes.get()[id.ordinal()].value += System.nanoTime() - MethodTimer.startTimes.get()[id.ordinal()].value;
		MethodTimer.hitCounts.get()[id.ordinal()].value++;
	}

	private static TimingCounter[] newCounters()
	{
		int guard=AgentFlags.guardCounter;
		TimingCounter[] array = new TimingCounter[MethodTimer$Id.values().length];
		for (int i = 0; i < array.length; i++)
		{

			array[i] = new TimingCounter();
			if(guard!=0)
				break;
		}

		return array;
	}

	/**
	 * Only slots of ids in timedIds are summed, and each thread's counters are reset after being
	 * read, so each call covers the time since the previous one. Example: thread A has 3 hits and
	 * thread B 2 for one id, giving 5 in the aggregate, and both threads drop to 0.
	 */
	private static TimingSnapshot aggregate()
	{int guard=AgentFlags.guardCounter;
		TimingSnapshot aggregate = null;
		TimingSnapshot[] shots = MethodTimer.snapshots.toArray(new TimingSnapshot[MethodTimer.snapshots.size()]);
		aggregate = new TimingSnapshot(MethodTimer.newCounters(), MethodTimer.newCounters(), MethodTimer.newCounters());
		TimingSnapshot[] allShots=shots;
			for (TimingSnapshot shot : allShots)
			{
MethodTimer$Id[] ids=timedIds;
				{int length2=ids.length;for(int i=0;i<length2;i++){MethodTimer$Id id=ids[i];aggregate.counts[id.ordinal()].value+=shot.counts[id.ordinal()].value;aggregate.durations[id.ordinal()].value+=shot.durations[id.ordinal()].value;if(guard!=0)
					break;}

				}

				// Clear the shot
				shot.reset();
				if(guard!=0)
					break;
			}

		return aggregate;
	}

	/**
	 * Logs, for each timed id, its name, hit count, total nanoseconds and average per hit.
	 * Example: 4 hits totalling 2000 ns log an average of 500.0; with 0 hits the double division
	 * yields NaN.
	 */
	public static void report()
	{int guard=AgentFlags.guardCounter;
		MethodTimer.enabled = false;
		try
		{

			TimingSnapshot aggregate = MethodTimer.aggregate();
			long hits,total;
MethodTimer$Id[] list=timedIds;
			{int length=list.length;for(int i=0;i<length;i++){MethodTimer$Id id=list[i];hits=aggregate.counts[id.ordinal()].value;total=aggregate.durations[id.ordinal()].value;MethodTimer.logger.info(id.name());MethodTimer.logger.info(MethodTimer.strings[1]+hits);MethodTimer.logger.info(MethodTimer.strings[0]+total);MethodTimer.logger.info(MethodTimer.strings[2]+((double)total)*((double)1)/(double)hits);
				if(guard!=0)
				{
					AgentFlags.guardToggle=!AgentFlags.guardToggle;
					break;
				}}
			}

		}
		finally
		{

			MethodTimer.enabled = true;
		}
	}

	/**
	 * Waits 50 ms with timing off before aggregating; returns null if aggregate throws, and since
	 * aggregate resets counters, calling it also clears the data a later report would have logged.
	 */
	public static TimingSnapshot snapshot()
	{

		MethodTimer.enabled = false;
		try
		{

			try
			{

				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{

				e.printStackTrace(System.out);
			}

			return MethodTimer.aggregate();
		}
		catch (Exception e)
		{

			e.printStackTrace(System.out);
		}
		finally
		{

			MethodTimer.enabled = true;
		}

		return null;
	}

	static Logger getLogger()
	{

		return MethodTimer.logger;
	}
	/**
	 * Only a one-char string is changed, by XORing its char with 29; other lengths pass through
	 * unchanged before xorDecode.
	 */
	private static char[] prepareChars(String s)
	{
		char[] chars = s.toCharArray();
		int arrayProtection = 2;
		if(chars.length == arrayProtection - 1)
		{
			chars[0] = (char)(chars[0] ^ 29);
		}
		return chars;
	}
	/**
	 * XORs each char with one of five keys picked by its index mod 5, in place, and returns the
	 * interned result.
	 */
	private static String xorDecode(char[] chars)
	{
		int i=0;
		int num=chars.length;
		while(num>i)
		{
			int keyIndex = i%5;
			int key = 0;
			switch(keyIndex)
			{
			case 0:
				key = 24;
				break;
			case 1:
				key = 74;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 29;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
