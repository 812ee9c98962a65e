package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs one-shot and periodic {@link DelayedTask}s on a pool of daemon threads that take them from a delay queue
 * ordered by due time. Time is read from a {@link NanoClock} kept current by its own daemon thread (one for all
 * schedulers), so that jumps of the wall clock don't fire or hold back tasks. After {@link #shutdown()} queued tasks are cancelled, running ones finish, and the
 * threads end.
 */
public class TaskScheduler {
    /**
     * One counter for all schedulers, so thread numbers do not repeat across pools.
     */
    private static final AtomicLong SEQUENCER = new AtomicLong();
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger();
    /**
     * Created lazily by sharedClock() under the class lock and shared by every scheduler.
     */
    private static NanoClock sharedClock;

    /**
     * runState only moves forward: RUNNING, then SHUTDOWN, then TERMINATED.
     */
    private static final int RUNNING = 0;
    private static final int SHUTDOWN = 1;
    private static final int TERMINATED = 2;

    private final DelayQueue<DelayedTask<?>> queue = new DelayQueue<DelayedTask<?>>();
    private final NanoClock clock;
    private final String namePrefix;
    private final ReentrantLock mainLock = new ReentrantLock();
    private final Condition stateChange = mainLock.newCondition();
    /**
     * Guarded by mainLock; every read and change of the list happens with it held.
     */
    private final List<Worker> workers = new ArrayList<Worker>();
    private volatile int runState = RUNNING;
    private volatile int poolSize;
    private volatile boolean paused;
    private volatile Logger2 logger;

    public TaskScheduler(final int poolSize) {
        // A pool needs at least one thread; 0 or a negative size throws.
        if (poolSize < 1) {
            throw new IllegalArgumentException(String.valueOf(poolSize));
        }
        this.poolSize = poolSize;
        this.clock = sharedClock();
        // For example, the third pool is named "TaskScheduler-3-", and its threads add the
        // SEQUENCER number, as in "TaskScheduler-3-7". A subclass uses its own simple name.
        this.namePrefix = getClass().getSimpleName() + '-' + POOL_NUMBER.incrementAndGet() + '-';
    }

    /**
     * Synchronized so that schedulers constructed at the same time get the same clock.
     */
    private static synchronized NanoClock sharedClock() {
        if (sharedClock == null) {
            sharedClock = new NanoClock(ADNanoTimeAdjuster.RunType.ASYNC);
        }
        return sharedClock;
    }

    static AtomicLong sequencer() {
        return SEQUENCER;
    }

    static DelayQueue<DelayedTask<?>> queueOf(final TaskScheduler scheduler) {
        return scheduler.queue;
    }

    /** The scheduler's time in nanoseconds. */
    long now() {
        return clock.getNanoTime();
    }

    public void setLogger(final Logger2 logger) {
        this.logger = logger;
        // The clock is shared, so this logger also serves every other scheduler's clock.
        clock.setLogger(logger);
    }

    public boolean isShutdown() {
        return runState != RUNNING;
    }

    /** True after {@link #shutdown()} until the threads have ended. */
    public boolean isTerminating() {
        return runState == SHUTDOWN;
    }

    public boolean isTerminated() {
        return runState == TERMINATED;
    }

    /** Periodic tasks end at shutdown. */
    public boolean continuePeriodicAfterShutdown() {
        return false;
    }

    public ScheduledFuture<?> schedule(final Runnable task, final long delay, final TimeUnit unit) {
        // Wrapped so TaskStats counts the caller's task class, not the wrapper.
        return enqueue(new DelayedTask<Object>(this, new Counted(task), null, triggerTime(delay, unit)));
    }

    public ScheduledFuture<?> schedule(final Callable<?> task, final long delay, final TimeUnit unit) {
        return enqueue(new DelayedTask<Object>(this, new CountedCall(task), triggerTime(delay, unit)));
    }

    public ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, final long initialDelay, final long period,
            final TimeUnit unit) {
        // Zero and negative periods are refused, because the sign of the stored period selects
        // fixed rate or fixed delay.
        if (period <= 0) {
            throw new IllegalArgumentException(String.valueOf(period));
        }
        return enqueue(new DelayedTask<Object>(this, new Counted(task), null, triggerTime(initialDelay, unit), unit.toNanos(period)));
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, final long initialDelay, final long delay,
            final TimeUnit unit) {
        if (delay <= 0) {
            throw new IllegalArgumentException(String.valueOf(delay));
        }
        // a negative period means: the next run is due this long after the end of the last one
        return enqueue(new DelayedTask<Object>(this, new Counted(task), null, triggerTime(initialDelay, unit), -unit.toNanos(delay)));
    }

    private long triggerTime(final long delay, final TimeUnit unit) {
        // A negative delay counts as zero, so the task is due at once.
        return now() + unit.toNanos(delay < 0 ? 0 : delay);
    }

    private ScheduledFuture<?> enqueue(final DelayedTask<Object> task) {
        task.setLogger(logger);
        // Added before the shutdown check. A shutdown racing with this call either cancels the
        // task in cancelQueued() or is seen below. remove() succeeds for only one side, so the
        // task is cancelled once.
        queue.add(task);
        // The first scheduled task starts the threads even if start() was never called.
        ensureWorkers();
        if (isShutdown() && queue.remove(task)) {
            task.cancel(false); // refused: the scheduler is shut down
        }
        return task;
    }

    /** Starts the pool's threads, if not yet running. */
    public void start() {
        ensureWorkers();
    }

    private void ensureWorkers() {
        mainLock.lock();
        try {
            // No thread is started after shutdown, and never more than poolSize.
            while (runState == RUNNING && workers.size() < poolSize) {
                final Worker w = new Worker();
                w.thread.start();
                workers.add(w);
            }
        } finally {
            mainLock.unlock();
        }
    }

    /** Changes the number of threads; surplus threads end when they are next idle. */
    public void setPoolSize(final int size) {
        if (size < 1) {
            throw new IllegalArgumentException(String.valueOf(size));
        }
        mainLock.lock();
        try {
            final boolean grow = size > poolSize;
            poolSize = size;
            if (grow) {
                // Before the pool has started, a larger size only takes effect at start().
                if (!workers.isEmpty()) {
                    ensureWorkers();
                }
            } else {
                // Idle workers wake and find themselves surplus in mustExit(); busy ones check
                // after their task.
                interruptIdleWorkers();
            }
        } finally {
            mainLock.unlock();
        }
    }

    /** Holds back due tasks until {@link #resume()}. */
    public void pause() {
        // Not under the lock: workers already blocked in take() still get the next due task, and
        // runWorker() puts it back.
        paused = true;
    }

    public void resume() {
        mainLock.lock();
        try {
            paused = false;
            // Wakes workers waiting in next() while paused.
            stateChange.signalAll();
        } finally {
            mainLock.unlock();
        }
    }

    /** Stops taking tasks: queued ones are cancelled, running ones finish. */
    public void shutdown() {
        mainLock.lock();
        try {
            // Only RUNNING moves to SHUTDOWN, so a repeated call never moves back from TERMINATED.
            if (runState == RUNNING) {
                runState = SHUTDOWN;
            }
            cancelQueued();
            // Wakes workers held by a pause so they see the shutdown and end.
            stateChange.signalAll();
        } finally {
            mainLock.unlock();
        }
        tryTerminate();
    }

    private void cancelQueued() {
        // Iterates over a snapshot. remove() fails for a task a worker has already taken, and
        // runWorker() cancels that one instead.
        for (final DelayedTask<?> t : queue.toArray(new DelayedTask<?>[0])) {
            if (queue.remove(t)) {
                t.cancel(false);
            }
        }
    }

    /** After shutdown, wakes idle threads so they end; the last one to end marks the scheduler terminated. */
    void tryTerminate() {
        mainLock.lock();
        try {
            if (runState == RUNNING || runState == TERMINATED) {
                return;
            }
            // No threads left, or none ever started: the scheduler is terminated at once.
            if (workers.isEmpty()) {
                runState = TERMINATED;
                stateChange.signalAll();
                return;
            }
            // Busy workers end after their current task, when next() sees the state.
            interruptIdleWorkers();
        } finally {
            mainLock.unlock();
        }
    }

    private void interruptIdleWorkers() {
        for (final Worker w : workers) {
            // Only workers blocked in take() are interrupted, so running tasks never see this
            // interrupt.
            if (w.idle) {
                w.thread.interrupt();
            }
        }
    }

    public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        mainLock.lock();
        try {
            while (runState != TERMINATED) {
                // A timeout of zero or less returns false at once unless the scheduler has already
                // terminated.
                if (nanos <= 0) {
                    return false;
                }
                // awaitNanos returns the time left, so the loop covers early wake-ups without
                // extending the wait.
                nanos = stateChange.awaitNanos(nanos);
            }
            return true;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Called with mainLock held; decides whether the worker w should end now.
     */
    private boolean mustExit(final Worker w) {
        if (runState != RUNNING) {
            return true;
        }
        // The worker removes itself here so only the surplus leaves. For example, shrinking 4 to 2
        // lets the first two workers that check leave, and then the size of 2 keeps the rest.
        if (workers.size() > poolSize) {
            workers.remove(w); // surplus after setPoolSize
            return true;
        }
        return false;
    }

    /** Takes the next due task, or null when the worker should end. Called with the main lock held. */
    private DelayedTask<?> next(final Worker w) throws InterruptedException {
        boolean exit;
        // Rechecks the exit condition after every wake, so a shutdown during a pause still ends
        // the worker.
        while (!(exit = mustExit(w)) && paused) {
            stateChange.await();
        }
        if (exit) {
            return null;
        }
        // Set only while blocked in take(), which is what interruptIdleWorkers() relies on.
        w.idle = true;
        // Released while waiting so other workers, shutdown() and resume() are not blocked.
        mainLock.unlock();
        try {
            return queue.take();
        } finally {
            mainLock.lock();
            w.idle = false;
            Thread.interrupted(); // an interrupt meant to wake this idle worker must not reach the task
        }
    }

    private void runWorker(final Worker w) {
        try {
            while (true) {
                DelayedTask<?> task = null;
                mainLock.lock();
                try {
                    task = next(w);
                    if (task == null) {
                        return;
                    }
                    if (isShutdown()) {
                        task.cancel(false); // taken just before the shutdown cancelled the queue
                        continue;
                    }
                    if (paused) {
                        queue.add(task); // paused while waiting: put it back
                        continue;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from take() or await() loops back so mustExit() is checked
                    // again.
                    continue;
                } finally {
                    mainLock.unlock();
                }
                // Runs outside the lock so tasks run in parallel and shutdown() is not held up.
                task.run();
            }
        } finally {
            // Reached on normal exit and when a task throws. A worker lost this way is replaced
            // only by the next enqueue() or start().
            mainLock.lock();
            try {
                workers.remove(w);
            } finally {
                mainLock.unlock();
            }
            // Called after the removal so the last worker to leave marks the scheduler terminated.
            tryTerminate();
        }
    }

    /** Counts each run of the task in {@link TaskStats}. */
    private static final class Counted implements Runnable {
        private final Runnable task;

        Counted(final Runnable task) {
            this.task = task;
        }

        public void run() {
            // Counted before running, so a run that throws is still counted.
            TaskStats.count(task);
            task.run();
        }

        public String toString() {
            return String.valueOf(task);
        }
    }

    private static final class CountedCall implements Callable<Object> {
        private final Callable<?> task;

        CountedCall(final Callable<?> task) {
            this.task = task;
        }

        public Object call() throws Exception {
            TaskStats.count(task);
            return task.call();
        }

        public String toString() {
            return String.valueOf(task);
        }
    }

    private final class Worker implements Runnable {
        final Thread thread;
        volatile boolean idle;

        Worker() {
            // Named from the pool prefix and the global sequence, for example "TaskScheduler-1-4".
            thread = new Thread(this, namePrefix + SEQUENCER.incrementAndGet());
            // Daemon threads, so a pool that was never shut down does not keep the JVM running.
            thread.setDaemon(true);
        }

        public void run() {
            runWorker(this);
        }
    }
}
