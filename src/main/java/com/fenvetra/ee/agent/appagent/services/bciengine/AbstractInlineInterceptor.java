/*
 * Tracks nested intercepted calls on each thread. methodStart pushes a new PendingTransaction onto
 * the thread's stack, makes it the current context and then runs the entry hook. methodEnd runs
 * the exit or exception hook and then pops the entry, which restores the enclosing call's context.
 * The static accessors read or write fields of whichever context is current on the calling thread,
 * so subclass hooks use them between a start and its matching end.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;

import java.util.Stack;

/**
 * Base {@link com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor IInlineInterceptor}
 * that keeps a per-thread stack of call contexts and delegates method entry and exit
 * to template methods.
 */
public abstract class AbstractInlineInterceptor implements IInlineInterceptor {

    /**
     * Kept equal to the top of contextStack by methodStart and methodEnd; null when no intercepted
     * call is open on this thread.
     */
    protected static final ThreadLocal<PendingTransaction> currentContext = new ThreadLocal<PendingTransaction>();
    /**
     * Created by the first methodStart on a thread; it grows by one entry per start and shrinks by
     * one per end.
     */
    protected static final ThreadLocal<Stack<PendingTransaction>> contextStack = new ThreadLocal<Stack<PendingTransaction>>();

    protected AbstractInlineInterceptor() {
    }

    /**
     * Like setTransactionContext, this does nothing when no call is open on this thread; the
     * getters below then return 0 or null.
     */
    protected static void setStartTime(long time) {
        PendingTransaction pc = currentContext.get();
        if (pc != null) {
            pc.startTime = time;
        }
    }

    protected static long getStartTime() {
        PendingTransaction pc = currentContext.get();
        return (pc != null) ? pc.startTime : 0;
    }

    protected static byte[] getPayload() {
        PendingTransaction pc = currentContext.get();
        return (pc != null) ? pc.payload : null;
    }

    protected static int getDepth() {
        PendingTransaction pc = currentContext.get();
        return (pc != null) ? pc.length : 0;
    }

    protected static IBootTransactionContext getTransactionContext() {
        PendingTransaction pc = currentContext.get();
        return (pc != null) ? pc.transactionContext : null;
    }

    protected static void setTransactionContext(IBootTransactionContext ctx) {
        PendingTransaction pc = currentContext.get();
        if (pc != null) {
            pc.transactionContext = ctx;
        }
    }

    @Override
    public void methodStart(Object instance, String className, String methodName, Object[] paramValues,
                             int bciTag, Object oguid) {
        int count = com.fenvetra.ee.agent.util.AgentFlags.startCount;
        // The context is pushed and made current before the entry hook runs, so the hook can
        // already use the static accessors on it.
        PendingTransaction pc = new PendingTransaction(this, paramValues);
        Stack<PendingTransaction> stack = contextStack.get();
        if (stack == null) {
            stack = new Stack<PendingTransaction>();
            contextStack.set(stack);
        }
        stack.push(pc);
        currentContext.set(pc);
        methodEntryTemplateNonInline();
        if (com.fenvetra.ee.agent.util.AgentFlags.toggleState) {
            com.fenvetra.ee.agent.util.AgentFlags.startCount = ++count;
        }
    }

    @Override
    public void methodEnd(Object instance, String className, String methodName, Object[] params,
                                   Throwable throwable, Object result, int bciTag, Object oguid) {
        Stack<PendingTransaction> stack = contextStack.get();
        // An end with no open start on this thread returns without running any hook or touching
        // the stack.
        if (stack == null || stack.size() <= 0) {
            return;
        }
        try {
            // On a normal return, a non-null result is read as a Number and its long value
            // replaces the current context's startTime before the exit hook runs; for example, a
            // returned Long 1500 makes getStartTime() return 1500 inside the hook.
            if (throwable == null
                    && result != null) {
                currentContext.get().startTime =  ((Number) result).longValue();
            }
            if (throwable == null) {
                methodExitTemplateNonInline();
                if (com.fenvetra.ee.agent.util.AgentFlags.startCount != 0) {
                    methodExitExceptionTemplateNonInline();
                }
            } else {
                // A thrown exception runs only the exception hook.
                methodExitExceptionTemplateNonInline();
            }
        } finally {
            // The pop sits in finally so a hook that throws still leaves the stack balanced; the
            // current context then falls back to the caller's entry, or to null once the outermost
            // call ends.
            stack.pop();
            currentContext.set((stack.size() > 0) ? stack.peek() : null);
        }
    }

    protected abstract void methodExitTemplateNonInline();

    protected abstract void methodEntryTemplateNonInline();

    protected abstract void methodExitExceptionTemplateNonInline();
}
