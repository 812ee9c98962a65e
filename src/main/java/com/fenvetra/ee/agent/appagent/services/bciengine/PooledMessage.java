/*
 * Carries a key, an integer code and an argument array, and reuses instances through a per-thread
 * list to cut allocation. obtain takes the calling thread's last pooled object, or makes a new
 * one, and fills it. recycleAll resets messages, hands up to four per thread back to that list,
 * and then empties the caller's list. toString shows the key, the code's constant name and the
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Arrays;
import java.util.List;

/**
 * A message object that is reused through a small per-thread pool to reduce GC pressure.
 */
public class PooledMessage {

    /** Maximum number of messages to keep in the pool per thread. */
    private static final int MAX_POOL_SIZE = 4;

    /** Default value of the code. */
    public static final int NO_CODE = Integer.MIN_VALUE;

    private String key;
    /**
     * NO_CODE marks a message that was never initialized; recycled messages get 0 instead.
     */
    private int code = NO_CODE;
    private Object[] args = null;

    private PooledMessage() { }

    @Override
    public String toString() {
        int flag = AgentFlags.counter;
        // Arrays.asList throws if args is null, so a message must hold an array, possibly empty,
        // before it is printed.
        String s = "[" + getKey() + decoded[1] + ConstantNames.DEFAULT.nameOf(getCode()) + decoded[0] + Arrays.asList(getArgs()).toString();
        if (flag != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return s;
    }

    public String getKey() { return key; }

    public int getCode() { return code; }

    public Object[] getArgs() { return args; }

    public void initialize(String key, int code, Object... args) {
        this.key = key;
        this.code = code;
        this.args = args;
    }

    /**
     * A ThreadLocal, so each thread reuses only the messages it recycled itself and needs no
     * locking.
     */
    private static ThreadLocal<List<PooledMessage>> POOL = new PendingListHolder();

    public static PooledMessage obtain(String key, int code, Object... args) {
        int flag = AgentFlags.counter;
        List<PooledMessage> threadQueue = POOL.get();
        PooledMessage result;
        if (!threadQueue.isEmpty()) {
            // Removes the last element, so the pool behaves like a stack.
            result = threadQueue.remove(threadQueue.size() - 1);
            if (flag != 0) {
                result = new PooledMessage();
            }
        } else {
            result = new PooledMessage();
        }
        result.initialize(key, code, args);
        if (AgentFlags.toggle) {
            flag++;
            AgentFlags.counter = flag;
        }
        return result;
    }

    public static void recycleAll(List<PooledMessage> args) {
        int flag = AgentFlags.counter;
        int addCount = 0;
        List<PooledMessage> threadQueue = POOL.get();
        // This is the number of free slots: one message already pooled leaves room for three. A
        // pool already at four gives zero, so nothing is added.
        addCount = MAX_POOL_SIZE - threadQueue.size();
        for (PooledMessage rem : args) {
            if (addCount > 0) {
                // Clearing the key and args drops references, so pooled messages do not keep their
                // old arguments alive.
                rem.initialize(null, 0);
                threadQueue.add(rem);
                addCount--;
            } else {
                break;
            }
            if (flag != 0) {
                break;
            }
        }
        // The caller's list is always cleared, including messages that were not pooled, so callers
        // must not use any of them after this call.
        args.clear();
    }

    private static final String[] decoded = {
            xorToString("".toCharArray()),
            xorToString("".toCharArray())
    };

    // Decodes a string constant.
    private static String xorToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = 0x0b; break;
                case 1: key = 0x08; break;
                case 2: key = 0x2d; break;
                case 3: key = 0x24; break;
                default: key = 0x7a; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
