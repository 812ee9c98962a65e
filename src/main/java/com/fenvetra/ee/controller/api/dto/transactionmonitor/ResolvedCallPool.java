/*
 * Recycles ResolvedCall instances through four lists, one for each count of call names from 1 to
 * 4. Each obtain method locks its list, takes the element at the last index when the list is
 * non-empty or constructs a new ResolvedCall for that count when it is empty, and then fills it
 * through the matching set method. releaseCall picks a list from the length of the instance's
 * getCallNames, resets the instance and adds it back unless that list already holds 50000 entries.
 * Every list is guarded by synchronizing on the list object itself.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;

public class ResolvedCallPool {
    /**
     * The lists are public; inside this class every read or change of one happens while holding
     * that list's own monitor.
     */
    public static final ArrayList<ResolvedCall> SINGLE_STRING_CALLS = new ArrayList();
    public static final ArrayList<ResolvedCall> TWO_STRING_CALLS = new ArrayList();
    public static final ArrayList<ResolvedCall> THREE_STRING_CALLS = new ArrayList();
    public static final ArrayList<ResolvedCall> FOUR_STRING_CALLS = new ArrayList();
    /**
     * Cap per list, so at most 50000 instances are kept for each name count, 200000 across all
     * four lists.
     */
    private static final int MAX_POOL_SIZE = 50000;

    /**
     * Each list is cleared under its own lock in turn, so the four clears are not one atomic step
     * and obtains on other lists may run in between.
     */
    public static void clearPools() {
        ArrayList<ResolvedCall> pool = SINGLE_STRING_CALLS;
        synchronized (pool) {
            SINGLE_STRING_CALLS.clear();
        }
        pool = TWO_STRING_CALLS;
        synchronized (pool) {
            TWO_STRING_CALLS.clear();
        }
        pool = THREE_STRING_CALLS;
        synchronized (pool) {
            THREE_STRING_CALLS.clear();
        }
        pool = FOUR_STRING_CALLS;
        synchronized (pool) {
            FOUR_STRING_CALLS.clear();
        }
    }

    public static ResolvedCall obtainOneStringCall(String first, CallType callType) {
        ArrayList<ResolvedCall> pool = SINGLE_STRING_CALLS;
        synchronized (pool) {
            ResolvedCall resolvedCall;
            // Reading the size under the same lock as the removal keeps the index valid against
            // concurrent releases.
            int size = SINGLE_STRING_CALLS.size();
            if (size == 0) {
                resolvedCall = new ResolvedCall(1);
                if (AgentFlags.controlFlag != 0) {
                    resolvedCall = CollectionUtil.removeAt(SINGLE_STRING_CALLS, size - 1);
                }
            } else {
                // Index size - 1 is the last element, for example size 3 gives index 2, so the
                // most recently released instance is reused first.
                resolvedCall = CollectionUtil.removeAt(SINGLE_STRING_CALLS, size - 1);
            }
            // The set call fills fields that releaseCall cleared through reset before the instance
            // was pooled.
            resolvedCall.oneStringSet(first, callType);
            return resolvedCall;
        }
    }

    public static ResolvedCall obtainTwoStringCall(String first, String second, CallType callType) {
        ArrayList<ResolvedCall> pool = TWO_STRING_CALLS;
        synchronized (pool) {
            ResolvedCall resolvedCall;
            int size = TWO_STRING_CALLS.size();
            if (size == 0) {
                // Built with 2, the name count this pool serves.
                resolvedCall = new ResolvedCall(2);
                if (AgentFlags.controlFlag != 0) {
                    resolvedCall = CollectionUtil.removeAt(TWO_STRING_CALLS, size - 1);
                }
            } else {
                resolvedCall = CollectionUtil.removeAt(TWO_STRING_CALLS, size - 1);
            }
            resolvedCall.twoStringSet(first, second, callType);
            return resolvedCall;
        }
    }

    public static ResolvedCall obtainThreeStringCall(String first, String second, String third, CallType callType) {
        ArrayList<ResolvedCall> pool = THREE_STRING_CALLS;
        synchronized (pool) {
            ResolvedCall resolvedCall;
            int size = THREE_STRING_CALLS.size();
            if (size == 0) {
                resolvedCall = new ResolvedCall(3);
                if (AgentFlags.controlFlag != 0) {
                    resolvedCall = CollectionUtil.removeAt(THREE_STRING_CALLS, size - 1);
                }
            } else {
                resolvedCall = CollectionUtil.removeAt(THREE_STRING_CALLS, size - 1);
            }
            resolvedCall.threeStringSet(first, second, third, callType);
            return resolvedCall;
        }
    }

    public static ResolvedCall obtainFourStringCall(String first, String second, String third, String fourth, CallType callType) {
        ArrayList<ResolvedCall> pool = FOUR_STRING_CALLS;
        synchronized (pool) {
            ResolvedCall resolvedCall;
            int size = FOUR_STRING_CALLS.size();
            if (size == 0) {
                resolvedCall = new ResolvedCall(4);
                if (AgentFlags.controlFlag != 0) {
                    resolvedCall = CollectionUtil.removeAt(FOUR_STRING_CALLS, size - 1);
                }
            } else {
                resolvedCall = CollectionUtil.removeAt(FOUR_STRING_CALLS, size - 1);
            }
            resolvedCall.fourStringSet(first, second, third, fourth, callType);
            return resolvedCall;
        }
    }

    // Returns a call to the pool matching its name count, unless that pool is full
    public static void releaseCall(ResolvedCall resolvedCall) {
        int flag = AgentFlags.controlFlag;
        // A name count other than 1 to 4 matches no case, so the instance is simply not pooled.
        switch (resolvedCall.getCallNames().length) {
            case 1: {
                ArrayList<ResolvedCall> pool = SINGLE_STRING_CALLS;
                synchronized (pool) {
                    // When the list is full the instance is neither reset nor added, and the pool
                    // keeps no reference to it.
                    if (SINGLE_STRING_CALLS.size() < MAX_POOL_SIZE) {
                        // Reset happens before the add, so inside this class an instance sits in
                        // the list only in its cleared state.
                        resolvedCall.reset();
                        SINGLE_STRING_CALLS.add(resolvedCall);
                    }
                }
                if (flag == 0) break;
            }
            case 2: {
                ArrayList<ResolvedCall> pool = TWO_STRING_CALLS;
                synchronized (pool) {
                    if (TWO_STRING_CALLS.size() < MAX_POOL_SIZE) {
                        resolvedCall.reset();
                        TWO_STRING_CALLS.add(resolvedCall);
                    }
                }
                if (flag == 0) break;
            }
            case 3: {
                ArrayList<ResolvedCall> pool = THREE_STRING_CALLS;
                synchronized (pool) {
                    if (THREE_STRING_CALLS.size() < MAX_POOL_SIZE) {
                        resolvedCall.reset();
                        THREE_STRING_CALLS.add(resolvedCall);
                    }
                }
                if (flag == 0) break;
            }
            case 4: {
                ArrayList<ResolvedCall> pool = FOUR_STRING_CALLS;
                synchronized (pool) {
                    if (FOUR_STRING_CALLS.size() < MAX_POOL_SIZE) {
                        resolvedCall.reset();
                        FOUR_STRING_CALLS.add(resolvedCall);
                    }
                }
            }
        }
    }
}
