/*
 * Tracks one task's life in the synchronizer state: 0 ready, RUNNING, RAN or CANCELLED, changed
 * only by compare-and-set, so of a racing start, completion and cancel only one takes effect.
 * Waiters call innerGet, which blocks in a shared acquire until tryAcquireShared sees the task
 * done. They are released by complete, by innerCancel, or by a start that finds the task
 * cancelled. innerRun stores the callable's result or exception, while innerRunAndReset returns
 * the state to ready for a repeat run.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.Logger2;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * The state of a {@link TaskFuture}: ready (0), running, ran or cancelled. Threads waiting for the result
 * wait on the synchronizer, which is released when the task ran, failed or was cancelled.
 */
final class Sync extends AbstractQueuedSynchronizer {
    private static final long serialVersionUID = 1L;

    /**
     * Bit values, so that ranOrCancelled can test both end states with one mask.
     */
    private static final int RUNNING = 1;
    private static final int RAN = 2;
    private static final int CANCELLED = 4;

    private final TaskFuture<?> future;
    private final Callable<?> callable;
    private Object result;
    private Throwable exception;
    /**
     * Set by the thread running the callable so that a cancel can interrupt it; each release
     * clears it.
     */
    private volatile Thread runner;
    /**
     * Written after the state becomes CANCELLED and reported as the CancellationException message.
     */
    private volatile int cancelReason;
    private volatile Logger2 logger;

    Sync(final TaskFuture<?> future, final Callable<?> callable) {
        this.future = future;
        this.callable = callable;
    }

    void setLogger(final Logger2 logger) {
        this.logger = logger;
    }

    /**
     * For RAN (2) the mask 6 gives 2, so true; for RUNNING (1) it gives 0, so false.
     */
    private static boolean ranOrCancelled(final int state) {
        return (state & (RAN | CANCELLED)) != 0;
    }

    @Override
    protected int tryAcquireShared(final int ignore) {
        // A non-negative result lets waiting threads through; -1 parks them until the next
        // release.
        return innerIsDone() ? 1 : -1;
    }

    @Override
    protected boolean tryReleaseShared(final int ignore) {
        // Clearing runner here is what lets innerIsDone become true after a release.
        runner = null;
        return true;
    }

    boolean innerIsCancelled() {
        return getState() == CANCELLED;
    }

    /**
     * A task already RAN or CANCELLED still counts as not done until a release has cleared runner.
     */
    boolean innerIsDone() {
        return ranOrCancelled(getState()) && runner == null;
    }

    Object innerGet() throws InterruptedException, ExecutionException {
        acquireSharedInterruptibly(0);
        return report();
    }

    Object innerGet(final long nanosTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        // A timeout of zero or less checks only once; if the wait runs out, the false result
        // becomes a TimeoutException.
        if (!tryAcquireSharedNanos(0, nanosTimeout)) {
            throw new TimeoutException();
        }
        return report();
    }

    private Object report() throws ExecutionException {
        // Cancellation is reported first; otherwise a stored exception comes back wrapped, or else
        // the result, which may be null.
        if (getState() == CANCELLED) {
            throw new CancellationException(String.valueOf(cancelReason));
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return result;
    }

    void innerSet(final Object v) {
        complete(v, null);
    }

    void innerSetException(final Throwable t) {
        final Logger2 log = logger;
        if (log != null) {
            // The failure is logged with the callable's text before it is stored; with no logger
            // it is only stored.
            log.error(String.valueOf(callable), t);
        }
        complete(null, t);
    }

    private void complete(final Object v, final Throwable t) {
        for (;;) {
            final int s = getState();
            // A second completion is ignored, so the first result or exception stays.
            if (s == RAN) {
                return;
            }
            // The task was cancelled first: the value is dropped, but waiters are still released.
            if (s == CANCELLED) {
                releaseShared(0);
                return;
            }
            // If another thread changed the state meanwhile, the CAS fails and the loop reads the
            // state again.
            if (compareAndSetState(s, RAN)) {
                result = v;
                exception = t;
                releaseShared(0);
                return;
            }
        }
    }

    boolean innerCancel(final boolean mayInterruptIfRunning, final int reason) {
        for (;;) {
            final int s = getState();
            // Only a ready or running task can be cancelled; a repeated cancel, or a cancel after
            // the run, returns false.
            if (ranOrCancelled(s)) {
                return false;
            }
            if (compareAndSetState(s, CANCELLED)) {
                break;
            }
        }
        cancelReason = reason;
        // A running task is interrupted only when asked; otherwise it keeps running, and complete
        // later drops its result.
        if (mayInterruptIfRunning) {
            final Thread r = runner;
            if (r != null) {
                r.interrupt();
            }
        }
        releaseShared(0);
        return true;
    }

    void innerRun() {
        // Only a ready task starts, so a finished or cancelled task, or one already running on
        // another thread, is skipped.
        if (!compareAndSetState(0, RUNNING)) {
            return;
        }
        try {
            runner = Thread.currentThread();
            // The state is checked again after runner is set because a cancel may land in between;
            // in that case waiters are released and the task is not called.
            if (getState() == RUNNING) {
                future.onStart();
                innerSet(callable.call());
            } else {
                releaseShared(0); // cancelled meanwhile
            }
        } catch (Throwable ex) {
            innerSetException(ex);
        }
    }

    /** Runs the task without setting a result and makes it ready to run again; false if it failed or was cancelled. */
    boolean innerRunAndReset() {
        if (!compareAndSetState(0, RUNNING)) {
            return false;
        }
        try {
            runner = Thread.currentThread();
            if (getState() == RUNNING) {
                future.onStart();
                callable.call();
            } else {
                releaseShared(0); // cancelled meanwhile
            }
            // runner is cleared before the state returns to ready; if a cancel arrived during the
            // call, the CAS fails and false is returned.
            runner = null;
            return compareAndSetState(RUNNING, 0);
        } catch (Throwable ex) {
            // A failure leaves the task RAN with its exception stored, so it cannot run again.
            innerSetException(ex);
            return false;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(callable) + '/' + getState();
    }
}
