/*
 * Declares a map keyed by primitive long values that exposes slot-level access. Keys are turned
 * into slot indexes by hashing and probing, and keys and values are then read, written or removed
 * by slot.
 */
package com.fenvetra.ee.agent.util;

public interface PrimitiveLongMap extends LongIndexedSet, RandomAccessMarker {
    int removeFirstOccurrence(long key);

    int findSlot(long key);

    int probe(long key);

    int hashOf(long key);

    void removeKey(long key);

    void setKey(int slot, long key);

    long getKey(int slot, long filler);

    long getValue(int slot);

    long removeAt(int slot);

    void setValue(int slot, int value);

    boolean equals(Object obj);

    int hashCode();
}
