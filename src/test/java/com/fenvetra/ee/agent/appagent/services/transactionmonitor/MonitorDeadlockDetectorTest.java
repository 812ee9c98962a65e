/*
 * Checks that MonitorDeadlockDetector schedules itself when constructed and, when run, reports a
 * real JVM monitor deadlock as one DEADLOCK event. Its dependencies are dynamic proxies that log
 * each call, and a run before any deadlock sends nothing. Two daemon threads then take two locks
 * in opposite order, and the test waits until ThreadMXBean reports the deadlock. A second run must
 * then send exactly one event, whose details are keyed by thread name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitorDeadlockDetectorTest {

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, final List<Object[]> calls, final Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, args) -> {
            calls.add(new Object[]{m.getName(), args});
            return m.getReturnType() == boolean.class ? answer : null;
        });
    }

    /**
     * Both threads share one latch of 2 and count it down after taking their first lock, then
     * wait. Neither tries its second lock until both hold their first, so the deadlock is certain,
     * and the inner countDown is never reached.
     */
    private static Thread locker(final String name, final Object first, final Object second, final CountDownLatch held) {
        Thread t = new Thread(() -> {
            synchronized (first) {
                held.countDown();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (second) {
                    held.countDown();
                }
            }
        }, name);
        // Daemon status keeps these deadlocked threads, which never end, from holding the JVM
        // open.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void aRealMonitorDeadlockIsSentAsAnEvent() throws Exception {
        List<Object[]> scheduled = new ArrayList<Object[]>();
        List<AgentEventData> sent = new ArrayList<AgentEventData>();
        CommonServiceContext events = sent::add;
        MonitorDeadlockDetector detector = new MonitorDeadlockDetector(events,
                proxy(IConfigurationChannel.class, new ArrayList<Object[]>(), Boolean.TRUE),
                proxy(Scheduler.class, scheduled, Boolean.FALSE));

        // started on the scheduler every 300 seconds
        assertEquals(1, scheduled.size());
        assertEquals("scheduleWithFixedDelay", scheduled.get(0)[0]);
        Object[] args = (Object[]) scheduled.get(0)[1];
        // The detector itself is the scheduled task. args[2] and args[3] give 300 seconds, and
        // args[1] is not checked.
        assertEquals(detector, args[0]);
        assertEquals(300L, args[2]);
        assertEquals(AgentTimeUnit.SECONDS, args[3]);

        detector.run();
        assertTrue(sent.isEmpty(), "no deadlock yet");

        Object a = new Object();
        Object b = new Object();
        CountDownLatch held = new CountDownLatch(2);
        locker("deadlock-one", a, b, held);
        locker("deadlock-two", b, a, held);
        // findMonitorDeadlockedThreads returns null while no deadlock exists. The 30 second
        // deadline keeps the test from hanging; if it passes, run still happens and the size check
        // fails.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads() == null && System.nanoTime() < deadline) {
            Thread.yield();
        }

        detector.run();
        assertEquals(1, sent.size());
        AgentEventData event = sent.get(0);
        assertEquals(EventType.DEADLOCK, event.getType());
        assertNotNull(event.getEventDetails().get("deadlock-one"));
        // deadlock-two holds b and waits for a, which deadlock-one holds, so two's entry names one
        // as the owner.
        assertTrue(event.getEventDetails().get("deadlock-two").contains("deadlock-one"), "names the lock owner");
    }
}
