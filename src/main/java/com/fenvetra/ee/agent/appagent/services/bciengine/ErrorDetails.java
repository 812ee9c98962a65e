/*
 * A named reentrant lock that waits at most ten seconds for its holder. It turns a timeout or an
 * interruption into a ThreadStackException carrying the lock and the thread holding it at that
 * moment.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ErrorDetails extends ReentrantLock {
    
    private final String name;

    // msec 10 sec
    private final static long LOCK_TIMEOUT_MS = 10 * 1000;
    
    private static final String ownerPrefix;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        ownerPrefix = new String(chars).intern();
    }

    public ErrorDetails(String name) {
        this.name = name;
    }
    
    public void lockOrThrow() throws ThreadStackException {        
        try {
            boolean lockResult = tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!lockResult) {
                // The owner is read after the wait has ended, so it can be null if the holder
                // released the lock in between.
                Thread owner = getOwner();
                throw new ThreadStackException(this, owner);
            }
        } catch (InterruptedException ie) {
            Thread owner = getOwner();
            throw new ThreadStackException(this, owner);
        }       
    }
    
    public void release() {
        // Must be called only by the thread that obtained the lock, since ReentrantLock.unlock
        // throws IllegalMonitorStateException otherwise.
        unlock();
    }
    
    @Override
    public String toString() {
        return ownerPrefix + name;
    }
}
