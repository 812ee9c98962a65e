/*
 * A scheduled task that passes one matched method to each listener of a class-load hook through
 * visitWith, together with the method's class context and parsed class data. The listeners are
 * read from the rule when the task runs, not when it is created.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

/**
 * Tells the listeners of a class-load hook about a method it matched.
 */
class ListenerInvocationTask implements ScheduledTask {
    private final ClassContext classContext;
    private final ClassContext2 classData;
    private final MethodContext methodData;
    private final TransformationRule rule;

    ListenerInvocationTask(ClassContext classContext, ClassContext2 classData, MethodContext methodData,
                           TransformationRule rule) {
        this.classContext = classContext;
        this.classData = classData;
        this.methodData = methodData;
        this.rule = rule;
    }

    public void run() {
        for (RuleVisitor listener : rule.getListeners()) {
            try {
                listener.visitWith(classContext, classData, methodData, rule);
            } catch (Throwable t) {
                AsyncTaskSubmitter.getLogger().warn(rule, t);
            }
        }
    }
}
