/*
 * Gives each thread its own list of pooled messages, created empty the first time that thread
 * calls get.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-thread pool of reusable messages.
 */
class PendingListHolder extends ThreadLocal<List<PooledMessage>> {
    protected List<PooledMessage> initialValue() {
        return new ArrayList<PooledMessage>();
    }
}
