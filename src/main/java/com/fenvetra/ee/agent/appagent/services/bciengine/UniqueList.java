/*
 * An ArrayList of StringMatchKey that ignores repeated adds and keeps a reference to its owning
 * ChunkStore.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchKey;

import java.util.ArrayList;

class UniqueList extends ArrayList<StringMatchKey> {

    final ChunkStore owner;

    UniqueList(ChunkStore owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean add(StringMatchKey key) {
        boolean result = false;
        // contains scans the list using equals, so each add is linear in the list size. A
        // duplicate key leaves the list unchanged and returns false.
        if (!contains(key)) {
            result = super.add(key);
        }
        return result;
    }
}
