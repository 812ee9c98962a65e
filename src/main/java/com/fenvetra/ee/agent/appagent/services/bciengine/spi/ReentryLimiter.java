/*
 * TransformListener that can veto a class transform by throwing ReentryException, based on two
 * limits. maxActive caps how many distinct class names have been recorded as transformed.
 * depthLimit, when positive at construction, caps how many recorded names share one package-prefix
 * key made of the first depthLevels dotted segments. afterTransform records a name once and
 * increments its prefix counter, while beforeTransform checks both limits for names not yet
 * recorded. Each thread caches its last decision for its last class for 30 seconds, so a repeat
 * call for the same class reuses that outcome without checking again.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Counter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import com.fenvetra.ee.util.string.StringConfigParser;
import com.fenvetra.ee.util.SystemInfo;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReentryLimiter implements TransformListener
{
	private static final Logger log = Logger.getLogger(unscrambleString(seedChars("")));
	private static final String depthProperty = unscrambleString(seedChars(""));
	/**
	 * Read once when the class loads, so later changes to the property do not affect limiters
	 * created afterwards.
	 */
	private static final int defaultDepthLevels = resolveDefaultDepth();
	/**
	 * 30 * 1000 = 30000 ms, the time a per-thread cached decision stays valid.
	 */
	private static final long CACHE_WINDOW_MS = 30 * 1000;

	private static final String strings[] =
	{
		unscrambleString(seedChars("")),
		unscrambleString(seedChars("")),
		unscrambleString(seedChars("")),
		unscrambleString(seedChars("")),
	};

	private static int resolveDefaultDepth()
	{
		String raw = SystemInfo.getSystemPropertyOrDefault(depthProperty, "");
		return StringConfigParser.toInt(raw);
	}

	private int depthLimit;
	private int depthLevels;
	/**
	 * Created only when the constructor's depthLimit is positive; setDepthLimit does not create
	 * it, so depth checks stay off for an instance built with a non-positive limit.
	 */
	private ConcurrentKeyMap<String,Counter> depthCounters;

	private int maxActive;
	/**
	 * Holds one record per thread, so threads never see each other's cached decisions.
	 */
	private ThreadLocal<ReentryRecord> reentryRecords = new ThreadLocal<ReentryRecord>();
	private final Set<String> activeNames;

	public ReentryLimiter(int maxActive, int depthLimit)
	{
		this(maxActive, depthLimit, defaultDepthLevels);
	}

	public ReentryLimiter(int maxActive, int depthLimit, int depthLevels)
	{
		boolean altPath = AgentFlags.altPath;
		this.maxActive = maxActive;
		this.depthLimit = depthLimit;
		this.depthLevels = depthLevels;
		if (depthLimit > 0)
		{
			depthCounters = new ConcurrentKeyMap<String, Counter>();
		}

		activeNames = Collections.synchronizedSet(new HashSet<String>());
		if (AgentFlags.toggle)
		{
			AgentFlags.altPath = !altPath;
		}
	}

	@Override
	public void beforeTransform(String className, ClassLoader loader, InstrumentationRule rule)
	        throws ReentryException
	{
		boolean altPath = AgentFlags.altPath;
		ReentryException error = null;
		String errorMessage = null;

		ReentryRecord record = reentryRecords.get();
		long now = System.currentTimeMillis();

		// reuse the cached result if the record matches this class and is still in the window
		if (record != null && record.className.equals(className) && now - record.timestamp <= CACHE_WINDOW_MS)
		{
			error = record.error;
			if (error != null)
			{
				if (log.isTraceEnabled())
				{
					log.trace(String.format(strings[0], className, this, error));
				}
				throw error;
			}
		}
		else
		{
			// Normalizes separators, for example "com/x/Foo" becomes "com.x.Foo", to match the
			// keys afterTransform stores.
			String dotClassName = className.replace('/', '.');

			// check maxActive limit
			if (!activeNames.contains(dotClassName))
			{
				// For example, with maxActive 100 and 100 names recorded, any new name is
				// rejected.
				if (activeNames.size() >= maxActive)
				{
					errorMessage = String.format(strings[2], className, rule.getInterceptorClass().getName(),
					        maxActive);
					if (log.isTraceEnabled())
					{
						log.trace(errorMessage);
					}
				}
				else
				{
					// check depth limit
					if (depthCounters != null)
					{
						String key = toDepthKey(dotClassName);
						Counter counter = depthCounters.get(key);
						// A missing counter means no class with that prefix has been recorded yet,
						// so it passes.
						if (counter != null && counter.getValue() >= depthLimit)
						{
							errorMessage = String.format(strings[3], className, rule.getInterceptorClass()
									.getName(), depthLimit, key);
							if (log.isTraceEnabled())
							{
								log.trace(errorMessage);
							}
						}
					}
				}
			}

			error = (errorMessage == null) ? null : new ReentryException(errorMessage);

			if (record == null)
			{
				reentryRecords.set(new ReentryRecord(className, error, now));
				if (altPath)
				{
					AgentFlags.toggle = !AgentFlags.toggle;
					record.className = className;
					record.error = error;
					record.timestamp = now;
				}
			}
			else
			{
				// Overwrites the thread's existing record instead of allocating a new one on each
				// call.
				record.className = className;
				record.error = error;
				record.timestamp = now;
			}

			if (error != null)
			{
				//cleanup
				release(dotClassName);
			}
		}

		if (error != null)
		{
			throw error;
		}

		if (log.isTraceEnabled())
		{
			log.trace(String.format(strings[1], className, this));
		}
	}

	/**
	 * Decrements the prefix counter only when the name was actually removed, so one name never
	 * lowers its counter twice.
	 */
	private void release(String dotClassName)
	{
		if (activeNames.remove(dotClassName))
		{
			if (depthCounters != null)
			{
				String key = toDepthKey(dotClassName);
				Counter counter = depthCounters.get(key);
				if (counter != null)
				{
					counter.decrementAndGet();
				}
			}
		}
	}

	/**
	 * Builds the key from the first depthLevels segments of the name; for "com.x.Foo" with
	 * depthLevels 2 the loop appends "com", then "." and "x", and stops with "com.x", while
	 * depthLevels 0 gives an empty key.
	 */
	private String toDepthKey(String dotClassName)
	{
		boolean altPath = AgentFlags.altPath;
		StringBuilder key = new StringBuilder();
		int count = 0;
		String remaining = dotClassName;
		while (count++ < depthLevels && remaining.length() > 0)
		{
			if (key.length() > 0)
			{
				key.append('.');
			}

			int index = remaining.indexOf('.');
			if (index < 0)
			{
				// last segment
				key.append(remaining);
				if (!altPath)
				{
					break;
				}
			}

			key.append(remaining.substring(0, index));
			remaining = remaining.substring(index + 1);
			if (altPath)
			{
				break;
			}
		}

		return key.toString();
	}

	/**
	 * Affects only later checks; decisions already cached per thread keep their old outcome until
	 * they expire.
	 */
	public void setMaxActive(int maxActive)
	{
		this.maxActive = maxActive;
	}

	public void setDepthLimit(int depthLimit)
	{
		this.depthLimit = depthLimit;
	}

	@Override
	public void afterTransform(String dotClassName, ClassLoader loader, InstrumentationRule rule)
	{
		dotClassName = dotClassName.replace('/', '.');

		// update counters
		if (!activeNames.contains(dotClassName))
		{
			activeNames.add(dotClassName);

			if (depthCounters != null)
			{
				String key = toDepthKey(dotClassName);
				Counter counter = depthCounters.get(key);
				if (counter == null)
				{
					counter = new Counter(0);
					Counter found = depthCounters.putIfAbsent(key, counter);
					if (found != null)
					{
						//The entire map has not been locked so its possible we didn't get the first counter
						//we put.  Pick the one that was set.
						counter = found;
					}
				}

				counter.increment();
			}
		}
	}

	/**
	 * A one-character input gets one extra XOR here before unscrambleString applies its positional
	 * masks.
	 */
	private static char[] seedChars(String scrambledString)
	{
		char[] chars = scrambledString.toCharArray();
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 0x68);
		}

		return chars;
	}

	private static String unscrambleString(char[] scrambledChars)
	{
		int mask = 0;
		char[] descrambledChars = scrambledChars;
		for (int i = 0, charsLength = scrambledChars.length; charsLength > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					mask = 0x6f;
					break;
				case 1:
					mask = 0x48;
					break;
				case 2:
					mask = 0x41;
					break;
				case 3:
					mask = 0xb;
					break;
				default:
					mask = 0x68;
					break;
			}

			descrambledChars[i] = (char) (descrambledChars[i] ^ mask);
		}

		return new String(descrambledChars).intern();
	}
}
