package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.Logger2;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A cancellable asynchronous computation that wraps a Callable or
 * Runnable. The state of the computation is kept by a {@link Sync}
 * delegate.
 *
 * @see Future
 *
 */
public class TaskFuture<V> implements Future<V>, Runnable {

    /**
     * Synchronization control for this task
     */
    protected final Sync delegate;
    protected Logger2 logger;

    /**
     * Creates a <tt>TaskFuture</tt> that will, upon running,
     * execute the given <tt>Callable</tt>.
     *
     * @param  callable the callable task
     * @throws NullPointerException if callable is null
     */
    public TaskFuture(Callable<V> callable) {
        if (callable == null)
            throw new NullPointerException();
        delegate = new Sync(this, callable);
    }

    /**
     * Creates a <tt>TaskFuture</tt> that will, upon running, execute the
     * given <tt>Runnable</tt>, and arrange that <tt>get</tt> will return the
     * given result on successful completion.
     *
     * @param runnable the runnable task
     * @param result the result to return on successful completion
     * @throws NullPointerException if runnable is null
     */
    public TaskFuture(Runnable runnable, V result) {
        delegate = new Sync(this, Executors.callable(runnable, result));
    }

    public boolean isCancelled() {
        return delegate.innerIsCancelled();
    }

    public boolean isDone() {
        return delegate.innerIsDone();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.innerCancel(mayInterruptIfRunning, 0);
    }

    public boolean cancelWith(int reason) {
    	return delegate.innerCancel(false, reason);
    }

    /**
     * @throws CancellationException {@inheritDoc}
     */
    public V get() throws InterruptedException, ExecutionException {
        return (V) delegate.innerGet();
    }

    /**
     * @throws CancellationException {@inheritDoc}
     */
    public V get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
        return (V) delegate.innerGet(unit.toNanos(timeout));
    }

    /**
     * Hook for subclasses. The default implementation does nothing.
     */
    protected void onStart() {
    }

    /**
     * Sets the result of this Future to the given value through the delegate.
     * @param v the value
     */
    protected void setResult(V v) {
        delegate.innerSet(v);
    }

    /**
     * Reports the given throwable as the cause of failure through the delegate.
     * @param t the cause of failure
     */
    protected void setException(Throwable t) {
        delegate.innerSetException(t);
    }

    public void run() {
        delegate.innerRun();
    }

    protected boolean isFinished() {
        return delegate.innerRunAndReset();
    }

    public void setLogger(Logger2 logger) {
        this.logger = logger;
        if (delegate != null)
            this.delegate.setLogger(logger);
    }
}
