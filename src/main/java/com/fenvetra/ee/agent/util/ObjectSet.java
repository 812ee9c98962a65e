package com.fenvetra.ee.agent.util;

/**
 * Marks a set of tracked objects (TrackedSet).
 */
public interface ObjectSet {
}
