/*
 * Holds a concurrent map from names to Boolean flags together with a read-only view of its key
 * set. An instance can be created only through the constructor that takes an AccessToken, because
 * the no-argument constructor is private.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ConcurrentRegistry
{
    public final Map<String,Boolean> entries;
    public final Set<String> keys;

    private ConcurrentRegistry()
    {
        entries = new ConcurrentHashMap<String,Boolean>();
        // The view tracks later changes to the map but throws if anything tries to modify it.
        keys = Collections.unmodifiableSet(entries.keySet());
    }

    ConcurrentRegistry(AccessToken token)
    {
        this();
    }
}
