/*
 * Exposes one int count; BoundedMapFactory hands it out through getEntry.
 */
package com.fenvetra.ee.util.collections.bounded;

public interface BoundedEntry {
    int getCount();
}
