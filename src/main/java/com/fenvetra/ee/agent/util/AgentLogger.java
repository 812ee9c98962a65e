/*
 * Extends the log4j Logger so that each info, warn, error and fatal call, and debug calls that
 * carry a throwable, are first offered to the agent kernel's debug log through sendLog and then
 * passed on to log4j. Warnings and errors that carry a throwable also go through a
 * SafeErrorHandler, which decides whether they reach log4j directly. The static enter and exit
 * methods open and close per-thread debug blocks. While a thread is inside a block, isDebugEnabled
 * returns true and debug messages are force-logged on that thread whatever level is configured.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandlerFactory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.SafeErrorHandler;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgentLogger extends Logger implements AgentLogger2
{
    private static final String CLASS_NAME = AgentLogger.class.getName();

    /**
     * Never null once the constructor finishes: if the factory throws or returns null, a
     * NoOpErrorHandler takes its place, so warn and error can call it without checks.
     */
    private SafeErrorHandler diagnostics;

    /**
     * True while at least one thread has an open block. It is volatile because isDebugEnabled and
     * debug read it without taking the class lock.
     */
    volatile static boolean active = false;

    /**
     * The number of threads with an open block. It is changed only inside the synchronized enter
     * and exit.
     */
    private static int nestingCount=0;
    
    /**
     * The current thread's block depth; null means the thread is not inside any block.
     */
    private static ThreadLocal<Integer> nesting = new ThreadLocal<Integer>();

    public AgentLogger(String name)
    {
        super(name);
        try
        {
            // A failure in the factory is printed to stderr and not rethrown, so creating the
            // logger never fails because of diagnostics.
            diagnostics =  ErrorHandlerFactory.createHandler(this);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        if (diagnostics == null) {
            diagnostics = new NoOpErrorHandler();
        }
    }

    @Override public boolean isDebugEnabled()
    {
        if (active && isInBlock())
        {
            return true;
        }
        return super.isDebugEnabled();
    }

    @Override public void debug(Object message)
    {
        if (active && isInBlock())
        {
            // Passing CLASS_NAME as the fully qualified caller class lets log4j find the caller's
            // location above this class. forcedLog skips the level check, so the message is
            // written even when debug is off.
            forcedLog(CLASS_NAME,Level.DEBUG,message,null);
        }
        super.debug(message);
    }

    @Override public void debug(Object message, Throwable t)
    {
        if (active && isInBlock())
        {
            forcedLog(CLASS_NAME, Level.DEBUG, message, t);
        }
        sendLog(messages[4], message, t);
        super.debug(message, t);
    }

    @Override public void info(Object message)
    {
        sendLog(messages[1], message, null);
        super.info(message);
    }

    @Override public void info(Object message, Throwable t) {
        sendLog(messages[1], message, t);
        super.info(message, t);
    }

    @Override public void error(Object message)
    {
        sendLog(messages[0], message, null);
        super.error(message);
    }

    @Override public void fatal(Object message)
    {
        sendLog(messages[2], message, null);
        super.fatal(message);
    }

    @Override public void fatal(Object message, Throwable t)
    {
        sendLog(messages[2], message, t);
        super.fatal(message, t);
    }

    @Override public void warn(Object message)
    {
        sendLog(messages[3], message, null);
        super.warn(message);
    }

    @Override public void warn(Object message, Throwable t)
    {
        sendLog(messages[3], message, t);
        // Until the handler reports it has already been called, warnings go only to
        // safeHandleError. After that they go to log4j, and they reach the handler as well only
        // when the flag is set.
        if (diagnostics.safeIsHandleErrorAlreadyCalled()) {
            super.warn(message, t);
            if (!AgentFlags.Logging_Report_all_Warnings_as_Debug) {
                return;
            }
        }
        diagnostics.safeHandleError(message,t,Level.WARN);
    }

    @Override public void error(Object message, Throwable t)
    {
        sendLog(messages[0], message, t);
        if (diagnostics.safeIsHandleErrorAlreadyCalled()) {
            // Goes through log(message, t, level), which calls super.log directly and so does not
            // pass through this class's own overrides.
            this.log(message, t, Level.ERROR);
            if (!AgentFlags.Logging_Report_all_Warnings_as_Debug) {
                return;
            }
        }
        diagnostics.safeHandleError(message,t,Level.ERROR);
    }

    private void sendLog(String level, Object message, Throwable t)
    {
        // The event is forwarded only when a boot extension and a kernel exist and the kernel's
        // isDisabled returns true.
        if(bootExtension != null) {
            AgentKernel agentKernel = bootExtension.getBootServiceProvider();
            if (agentKernel != null && agentKernel.isDisabled()) {
                agentKernel.getDebugLog().sendLogEvent(level, message, t);
            }
        }
    }

    public void log(Object message, Throwable t, Level level) {
        super.log(level,message,t);
    }
    //////////////////////// DEBUG BLOCKS /////////////////////////////////////////////////////

    static boolean isInBlock() { return nesting.get() != null;}

    // Opens a per-thread debug block; blocks may nest.
    public static synchronized void enter() {
        Integer intNesting = nesting.get();
        // Only a thread's first entry counts it in nestingCount and sets active.
        if (intNesting == null) {
            nestingCount++;
            active = true;
            nesting.set(1);
            if (!AgentFlags.Logging_Report_all_Warnings_as_Debug) {
                return;
            }
        }
        nesting.set(intNesting + 1);
    }

    // Closes one level of the current thread's debug block.
    public static synchronized void exit() {
        Integer intNesting = nesting.get();
        if (intNesting != null) {
            int i = intNesting;
            i--;
            // Leaving an inner level only lowers the depth. At depth zero the thread is cleared,
            // and active is turned off only when the last thread leaves. Example: A enters twice
            // and B enters once, so the count is 2. After A exits twice the count is 1 and active
            // stays true; after B exits the count is 0 and active is false.
            if (i > 0) {
                nesting.set(i);
                if (!AgentFlags.Logging_Report_all_Warnings_as_Debug) {
                    return;
                }
            }
            if (--nestingCount == 0)
                active = false;
            nesting.set(null);
        }
    }

    private static final BootExtension bootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Indexed by level in sendLog calls: 0 error, 1 info, 2 fatal, 3 warn, 4 debug.
     */
    private static final String messages[] = new String[] 
    { 
        "",
        "",
        "",
        "",
        ""
    };

}
