/*
 * Passes class and method transformation events to a Scheduler, wrapping each in a listener task
 * scheduled with a delay of zero seconds. It also builds a static log4j logger in a static block
 * and exposes it within the package through getLogger.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

/**
 * Submits listener tasks to the scheduler for immediate execution.
 */
public class AsyncTaskSubmitter {
    private final static Logger logger;
    private final Scheduler scheduler;

    static {
        String lookupString = "";
        char[] chars = lookupString.toCharArray();
        int limit = chars.length;
        // The logger name is built by XOR-ing each character with one of five keys chosen by its
        // index modulo 5; for example, index 7 uses the key at position 2, 'm'. The result is
        // interned before it is passed to Logger.getLogger.
        for (int ix = 0; limit > ix; ix++) {
            switch (ix % 5) {
                case 0:
                    chars[ix] ^= 'a';
                    break;
                case 1:
                    chars[ix] ^= 24;
                    break;
                case 2:
                    chars[ix] ^= 'm';
                    break;
                case 3:
                    chars[ix] ^= 57;
                    break;
                default:
                    chars[ix] ^= 118;
                    break;
            }
        }
        String lookupValue = new String(chars).intern();
        logger = Logger.getLogger(lookupValue);
    }

    public AsyncTaskSubmitter(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Wraps the class context and rule in a ListenerNotifyTask and keeps no reference to it after
     * scheduling.
     */
    public void submitTask(ClassContext classContext, TransformationRule maRuleRef) {
        ListenerNotifyTask listenerTask = new ListenerNotifyTask(classContext, maRuleRef);
        scheduler.schedule(listenerTask, 0, AgentTimeUnit.SECONDS);
    }

    /**
     * Uses the same zero-delay scheduling as submitTask, but the ListenerInvocationTask also
     * carries the class info and method contexts.
     */
    public void submitContextTask(ClassContext classContext, ClassContext2 classInfoContext, MethodContext executionContext, TransformationRule transformationRuleRef) {
        ListenerInvocationTask task = new ListenerInvocationTask(classContext, classInfoContext, executionContext, transformationRuleRef);
        scheduler.schedule(task, 0, AgentTimeUnit.SECONDS);
    }

    /**
     * Package-private, so classes in this package share the logger built in the static block.
     */
    static Logger getLogger() {
        return logger;
    }
}
