package com.fenvetra.ee.util.memory;

/** The owner of {@link CacheEntry}s. */
class ObjectCache {
}
