/*
 * Static helpers that return the int type's bounds and forward the nested-async check to the given
 * exit call.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class CallLimits {
    public static int maxValue() {
        return Integer.MAX_VALUE;
    }

    public static int minValue() {
        return Integer.MIN_VALUE;
    }

    public static boolean hasNestedAsyncCalls(SnapshotExitCall snapshotExitCall) {
        return snapshotExitCall.hasNestedAsyncCalls();
    }
}
