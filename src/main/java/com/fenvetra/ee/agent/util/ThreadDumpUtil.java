/*
 * Matches requested ids against every live thread, then renders one thread's ThreadInfo from a
 * ThreadMXBean as dump-style text paired with its name.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.NamedPair;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds live threads by id and describes a thread (state, lock, owner and stack) for deadlock reports.
 */
public class ThreadDumpUtil {

    /**
     * Ids with no live thread are absent from the result; an empty id set gives an empty map.
     */
    public static Map<Long, Thread> findThreadsById(Set<Long> threadIds) {
        Map<Long, Thread> threads = new HashMap<Long, Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadIds.contains(Long.valueOf(thread.getId()))) {
                threads.put(Long.valueOf(thread.getId()), thread);
            }
        }
        return threads;
    }

    /**
     * Returns the thread's name (or its id when the thread is gone) and a description of its state.
     */
    public static NamedPair describeThread(long threadId, Thread thread, ThreadMXBean threadBean) {
        String name = thread != null ? thread.getName() : String.valueOf(threadId);
        StringBuilder sb = new StringBuilder();
        // Asks, for this single id, for locked monitors but not ownable synchronizers.
        ThreadInfo[] infos = threadBean.getThreadInfo(new long[]{threadId}, true, false);
        ThreadInfo info = infos.length > 0 ? infos[0] : null;
        // A thread that has ended yields a null entry, so the description stays empty.
        if (info == null) {
            return new NamedPair(name, sb.toString());
        }
        sb.append('"').append(info.getThreadName()).append("\" id=").append(threadId).append(' ').append(info.getThreadState());
        LockInfo lock = info.getLockInfo();
        if (lock != null) {
            sb.append(" on ").append(lock);
            // Owner name and id are appended only when some thread holds the lock being waited on.
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" id=").append(info.getLockOwnerId());
            }
        }
        // Each frame goes on its own line, prefixed with a tab and "at" as in a JDK stack trace.
        for (StackTraceElement element : info.getStackTrace()) {
            sb.append("\n\tat ").append(element);
        }
        return new NamedPair(name, sb.toString());
    }
}
