package com.fenvetra.ee.util.collections.bounded;

/** Remembers where bounded structures were created. */
public interface StackTraceRecorder {
    /**
     * Called with the bound of a newly created structure, to note its creation site.
     */
    void recordStackTrace(BoundedMapFactory factory);
}
