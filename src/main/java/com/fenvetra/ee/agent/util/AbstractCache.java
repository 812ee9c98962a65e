package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.SystemClock;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractCache<K,V> 
{
	protected static Logger logger;

	/**
	 * This is the default timeout for entries to live in caches
	 */
	static final long DEFAULT_TIMEOUT=300;
	
	/**
	 * This is the global timeout setting. Changing it flushes the cleaner.
	 */
	static long globalTimeout = DEFAULT_TIMEOUT;

	/**
	 * This is the map that holds the entries in this cache
	 */
	protected final ConcurrentMap<ReferenceKey, CacheEntry> entries = createMap();

	/**
	 * This lock protects us to ensure that eviction is a ONE THREAD AT A TIME only operation
	 */
	private Lock evictionLock = new ReentrantLock();

	/** Maximum allowed size. */
	private int maxSize;

	/** The percent of maxSize that is removed in an eviction. */
	private int targetPercent;
	
	/** Debugging description for this Cache */
	private String name;

	// Various statistics.  Not protected by any locks, thus dirty.
	private volatile int putCount;

	private volatile int removeCount;

	private volatile int getCount;

	private volatile int hitCount;

	private volatile int evictionCount;

	/**
	 * This value determines how we will expire the entries in this map
	 * 0 means never expire,
	 * >0 means expire elements whose last used time is mre than this many milliseconds in the past.
	 * <code>expirable</code> is set based on this value.
	 */
	protected boolean expirable;
	private long expireMillis;

	/**
	 * This is the eviction policy that we may use to determine which entries can <b>explicitly not</b> 
	 * be evicted. When an entry fails to be selected for eviction, we still arrive at enough room
	 * for the entry we tried to evict, by evicting the least recently accessed entry
	 */
	private EntryFilter<K,V> evictionPolicy;

	/**
	 * This is our global registry for all instances of this class, so that when
	 * we are requested to expire entries, we can expire them all together.
	 */
	static List<WeakReference<? extends AbstractCache>> instances;

	/**
	 * This is the guy who calls out periodically to prune our entries maps
	 * when they are old
	 */
	private static ScheduledFlusher cleaner;

	/**
	 * Clock used for entry access timestamps
	 */
	private final Clock clock;

	static 
	{
		logger = Logger.getLogger(decodeChars(toChars("")));
		globalTimeout = DEFAULT_TIMEOUT;
	}

	/**
	 * Create a new basic Cache.
	 *
	 * @param maxSize     max number of entries
	 * @param targetPercent in evictions, what percent of maxSize to remove
	 * @param expireMillis milliseconds, when timed eviction is enabled, the time in milliseconds
	 */
	protected AbstractCache(int maxSize,int targetPercent, String name, long expireMillis,Scheduler scheduler) 
	{
		this(maxSize, targetPercent, name, expireMillis, null, scheduler,null);
	}

	/**
	 * Create a new basic Cache.
	 *
	 * @param maxSize     max number of entries
	 * @param targetPercent in evictions, what percent of maxSize to remove
	 * @param expireMillis milliseconds, when timed eviction is enabled, the time in milliseconds
	 */
	protected AbstractCache(int maxSize,int targetPercent, String name, long expireMillis) 
	{
		this(maxSize, targetPercent, name, expireMillis, (EntryFilter<K,V>) null);
	}

	/**
	 * Create a new basic Cache.
	 *
	 * @param maxSize     max number of entries
	 * @param targetPercent in evictions, what percent of maxSize to remove
	 * @param expireMillis milliseconds, when timed eviction is enabled, the time in milliseconds
	 */
	protected AbstractCache(int maxSize,int targetPercent, String name, long expireMillis, EntryFilter<K,V> evictionPolicy) 
	{
		this(maxSize, targetPercent, name, expireMillis, evictionPolicy,ConfigurationHolder.getScheduler(),null);
	}

	
	/**
	 * Create a new basic Cache.
	 *
	 * @param maxSize     max number of entries
	 * @param targetPercent in evictions, what percent of maxSize to remove
	 * @param expireMillis milliseconds, when timed eviction is enabled, the time in milliseconds
	 */
	protected AbstractCache(int maxSize,int targetPercent, String name, long expireMillis, EntryFilter<K,V> evictionPolicy, Scheduler scheduler,CleanerConfig config) 
	{
		this.maxSize           = maxSize;
		this.targetPercent     = targetPercent;
		this.name              = name;
		this.expireMillis 	   = expireMillis;
		this.evictionPolicy    = evictionPolicy;
		this.clock = new SystemClock();

		//if we have a valid expireMillis, register ourselves
		if(expireMillis> 0) 
		{
			register(this,scheduler,config);
			expirable = true;
		}
	}
	
	long currentTime()
	{
		return clock.now();
	}

	/**
	 * Creates a CacheEntry for the given key value pair
	 */
	protected CacheEntry createEntry(K key,V value)
	{
		return new CacheEntry(this, value, createKey(key));
	}

	/**
	 * This is the extension point that subtypes must implement. It provides the mechanism by which 
	 * we interpret a <K> key and expect to arrive at a ReferenceKey for our map. NOTE that
	 * implementers can use different ReferenceKey subtypes throughout their cache
	 * 
	 * Implementers should cast carefully in this method because nothing can be guaranteed about
	 * this key at this point
	 */
	protected abstract ReferenceKey createKey(K key);

	/**
	 * Allow subtypes to create their own maps.
	 */
	protected ConcurrentHashMap<ReferenceKey,CacheEntry> createMap() 
	{
		return new ConcurrentHashMap<ReferenceKey,CacheEntry>();
	}

	/**
	 * Puts a new entry into the cache
	 */
	public void put(K key,V value) 
	{
		CacheEntry entry = createEntry(key, value);
		entries.put(entry.getKey(), entry);
		putCount++;
		evict();
	}

	/**
	 * Do a put if absent operation
	 */
	public V putIfAbsent(K key,V value) 
	{
		V retval=null;
		CacheEntry entry = createEntry(key, value);
		CacheEntry old = entries.putIfAbsent(entry.getKey(), entry);
		if(old != null)
		{
			retval = (V) old.getValue();
		}
		else
		{
			putCount++;
			evict();
		}
		return retval;
	}


	/**
	 * Removes an entry from the cache
	 */
	public void remove(K key) 
	{
		entries.remove(createKey(key));
		removeCount++;
	}

	/**
	 * Gets an entry from the cache
	 */
	public V get2(K key) 
	{
		CacheEntry entry = null;
		V value = null;
		
		entry = entries.get(createKey(key));
		getCount++;
		
		if(entry != null) 
		{
			entry.lastAccessMillis = System.currentTimeMillis();
			entry.lastAccessTick = currentTime();
			hitCount++;
			value = (V) entry.getValue();
		}
		return value;
	}

	/**
	 * Evict the cache, putting it into a range of maxSize and less.
	 * If maxSize is < 1, or there aren't enough entries to warrant an
	 * eviction, then nothing happens
	 */
	protected void evict() 
	{
		if(maxSize > 0 && entries.size() > maxSize) 
		{
			if(evictionLock.tryLock()) 
			{
				try 
				{
					if(maxSize > 0 && entries.size() > maxSize) 
					{
						Set<CacheEntry> set = snapshotEntries();
						int targetMaxSize=maxSize*(100-targetPercent)/100;
						int count=entries.size();
						boolean selectLast=false;
						for (Iterator<CacheEntry> iter = set.iterator(); iter.hasNext();) 
						{
							CacheEntry s = iter.next();
							boolean evictIt=true;
							if(evictionPolicy!=null){
								evictIt=evictionPolicy.accept((K) s.getKey().get(), (V) s.getValue());
							}
							if(evictIt){
								iter.remove();
								if(entries.remove(s.getKey())!=null){
									evictionCount++;
									if((--count)<=targetMaxSize) break;
								}
							} else {
								selectLast=true;
							}
						}
						if(count>targetMaxSize && selectLast){
							for (Iterator<CacheEntry> iter = set.iterator(); iter.hasNext();) {
								CacheEntry s = iter.next();
								if(entries.remove(s.getKey())!=null){
									evictionCount++;
									if((--count)<=targetMaxSize) break;
								}
							}
						}
					}
				} 
				finally 
				{
					evictionLock.unlock();
				}
			}
		}
		if(logger.isTraceEnabled()){
			logger.debug(toString());
		}
	}

	private Set<CacheEntry> snapshotEntries() 
	{
		return new TreeSet(entries.values());
	}

	/**
	 * This method expires entries which are older than expireMillis.
	 */
	void expireEntries() 
	{
		onPurge();
		//if we have requested expiry and have entries to purge
		if(expireMillis!=0 && entries.size()>0) 
		{
			//try to acquire the lock for expiry of requested cache
			if(evictionLock.tryLock()) 
			{
				try 
				{
					//get all the values from this cache
					Set values = snapshotEntries();

					//capture current time
					long curentTime = System.currentTimeMillis();

					//iterate over the values and check for timestamps greater in the past than requested expiry
					for (CacheEntry s : (Set<CacheEntry>)values) 
					{
						//if the timed out value will no longer be cached, then expire it
						long inPast = (curentTime-s.lastAccessMillis);
						if (inPast>expireMillis){
							ReferenceKey key = s.getKey();
							boolean remove=true;
							if(evictionPolicy!=null){
								remove=evictionPolicy.accept((K) key.get(), (V) s.getValue());
							}
							if(remove){
								if(entries.remove(key)!=null){
									evictionCount++;
								}
							}
						} else {
							//break out, since the remainder of the values will only move forward
							break;
						}
					}
				} 
				finally 
				{
					evictionLock.unlock();
				}
			}
		}
		if(logger.isTraceEnabled()){
			logger.debug(toString());
		}
	}

	protected void onPurge()
	{
	}

	/**
	 * Returns the number of entries in the cache
	 */
	public int size() 
	{
		return entries.size();
	}

	/**
	 * Registers an instance for periodic expiry, starting the cleaner on first use
	 */
	private static synchronized void register(AbstractCache cache,Scheduler scheduler,CleanerConfig config) 
	{
		if (instances == null) 
		{
			instances = new ArrayList<WeakReference<? extends AbstractCache>>();

			//if the cleaner has not been created, create it now
			cleaner = new ScheduledFlusher(scheduler,config);

			//schedule it
			cleaner.schedule();
		}
		
		instances.add(new WeakReference(cache));
	}

	/**
	 * Simply expire all of the registered caches
	 */
	static synchronized void expireAll() 
	{
		if(instances!=null)
		{
			//expire entries of every live cache, dropping collected ones
			for (Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator(); iterator.hasNext();) {
				AbstractCache cache = iterator.next().get();
				if (cache == null) {
					iterator.remove();
					continue;
				} else {
					cache.expireEntries();
				}
			}
		}
	}

	/**
	 * Gets the number of Caches which are currently registered for periodic flush cycles
	 */
	public static synchronized int countLive() 
	{
		int count = 0;
		if (instances != null) 
		{
			for (Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator(); iterator.hasNext();) 
			{
				AbstractCache cache = iterator.next().get();
				if (cache == null) 
				{
					iterator.remove();
					continue;
				} 
				else 
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Gets the global timeout
	 */
	public static long getGlobalTimeout() 
	{
		return globalTimeout;
	}

	/**
	 * This method sets the global timeout and flushes the cleaner when it changes.
	 */
	public static void setGlobalTimeout(long timeoutSeconds) 
	{
		//if we are changing the timeout
		if(globalTimeout!=timeoutSeconds) 
		{
			//set the new value
			globalTimeout=timeoutSeconds;

			//flush the cleaner
			if(cleaner != null) 
			{
				cleaner.flush();
			}
		}
	}


	public String toString() 
	{
		StringBuilder buffer = new StringBuilder(super.toString());
		if(name != null) 
		{
			buffer.append(decodeChars(toChars("")));
			buffer.append(name);
		}
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(entries.size()));
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(this.putCount));
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(removeCount));
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(getCount));
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(hitCount));
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(evictionCount));
		int percentage = (getCount==0)?0:100*(hitCount)/(getCount);
		buffer.append(decodeChars(toChars("")));
		buffer.append(Integer.toString(percentage));
		buffer.append("");
		return buffer.toString();
	} 
	private static char[] toChars(String str) 
	{
		char s[] = str.toCharArray();
		if(s.length == 1) s[0] ^= 0x67;
		return s;
	}
	private static String decodeChars(char s[]) 
	{
		for(int i = 0, len = s.length; i < len; i++) 
		{
			char c = s[i];
			int mask;
			switch(i % 5) 
			{
				case 0: mask = 29; break;
				case 1: mask = 36; break;
				case 2: mask = 100; break;
				case 3: mask = 86; break;
				default: mask = 103; break;
			}
			s[i] = (char)(c ^ mask);
		}
		return String.valueOf(s).intern();
	}
}
