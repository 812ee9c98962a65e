/*
 * A cache that wraps each key through createKey in a WeakKey built with this cache, and removes
 * entries from the inherited entries map when KeyReference objects show up on its reference queue.
 * That queue is drained before each eviction and expiry pass, on the base class purge hook, and by
 * run. When the inherited expirable flag is false, the constructor schedules run at a fixed rate.
 * toString appends the running count of removed entries.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.ref.ReferenceQueue;

public class ReferenceCache<K, V> extends AbstractCache<K, V>
        implements ScheduledTask
{
    /**
     * Polled only by purgeCleared, which casts each item to KeyReference, so anything placed here
     * must be one.
     */
    ReferenceQueue<? super K> referenceQueue = new ReferenceQueue<K>();
    private volatile int purgeCount = 0;
    /**
     * Used as both the initial delay and the period, in seconds, of the purge task.
     */
    private final long purgeInterval = DEFAULT_TIMEOUT;

    public ReferenceCache(int initialCapacity, int maximumSize)
    {
        this(initialCapacity, maximumSize, null, 0);
    }

    public ReferenceCache(int initialCapacity, int maximumSize, String purgeTaskInterval)
    {
        this(initialCapacity, maximumSize, purgeTaskInterval, 0);
    }

    public ReferenceCache(int initialCapacity, int maximumSize, String purgeTaskInterval, long expirationSeconds)
    {
        this(initialCapacity, maximumSize, purgeTaskInterval, expirationSeconds, null);
    }

    public ReferenceCache(int initialCapacity, int maximumSize, String purgeTaskInterval, long expirationSeconds, EntryFilter<K, V> f)
    {
        // Expiration arrives in seconds and goes to the base class multiplied by 1000, so 30
        // becomes 30000.
        super(initialCapacity, maximumSize, purgeTaskInterval, expirationSeconds * 1000L, f);
        if (!expirable)
        {
            // Without a scheduler component no task is registered, and cleared keys are then
            // removed when evict, expireEntries or onPurge run.
            Scheduler schedulerService = ConfigurationHolder.getServiceComponent();
            if (schedulerService != null)
            {
                schedulerService.scheduleAtFixedRate(this, purgeInterval, purgeInterval, AgentTimeUnit.SECONDS);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected ReferenceKey createKey(final K key)
    {
        return new WeakKey(this, key);
    }

    @Override
    protected void evict()
    {
        // Draining first takes out entries whose keys were already cleared before the base
        // eviction looks at the map.
        purgeCleared();
        super.evict();
    }


    @Override
    void expireEntries()
    {
        purgeCleared();
        super.expireEntries();
    }


    @Override
    protected void onPurge()
    {
        purgeCleared();
    }

    private void purgeCleared()
    {
        // Read once per call: when nonzero, the loop removes at most one queued reference; when
        // zero, it drains until poll returns null.
        int flag = AgentFlags.setting339;
        KeyReference kr = null;
        while ((kr = (KeyReference) referenceQueue.poll()) != null)
        {
            entries.remove(kr.key);
            purgeCount++;
            if (flag != 0)
            {
                break;
            }
        }
    }

    @Override
    public void run()
    {
        purgeCleared();
    }

    private static final String text = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());
        // Appends the decoded label and purgeCount after the base class text.
        builder.append(text).append(Integer.toString(purgeCount));
        return builder.toString();
    }
}
