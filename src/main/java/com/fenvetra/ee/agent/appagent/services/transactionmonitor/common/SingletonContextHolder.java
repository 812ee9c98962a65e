/*
 * Keeps one shared ContextHolder whose single Transaction sits in a volatile field, so every
 * thread that goes through getInstance reads the same latest context. getInstance builds the
 * default holder lazily under the class lock, and setInstance swaps in another holder that later
 * getInstance calls return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Transaction;

/**
 * Default implementation of a {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextHolder}. This
 * object is a singleton.
 */
public class SingletonContextHolder implements ContextHolder {

    private volatile Transaction context;
    private static volatile ContextHolder instance = null;

    /**
     * Checks for null without locking on the fast path; createInstance re-checks under the class
     * lock, so two threads racing here still build only one holder.
     */
    public static ContextHolder getInstance() {
        if (instance == null)
            createInstance();

        return instance;
    }

    private static synchronized ContextHolder createInstance() {
        if (instance == null)
            instance = new SingletonContextHolder();

        return instance;
    }

    /**
     * Replaces the shared instance.
     */
    public static synchronized void setInstance(ContextHolder newInstance) {
        instance = newInstance;
    }

    /**
     * Prevent outside classes from calling us
     */
    private SingletonContextHolder() {
    }

    public void setContext(Transaction context) {
        this.context = context;
    }

    public Transaction getContext() {
        return context;
    }
}
