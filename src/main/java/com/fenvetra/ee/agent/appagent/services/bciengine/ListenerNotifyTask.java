/*
 * A scheduled task that passes a matched class to each listener of a class-load hook through
 * visit.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

/**
 * Tells the listeners of a class-load hook about a class it matched.
 */
class ListenerNotifyTask implements ScheduledTask {
    private final ClassContext classContext;
    private final TransformationRule rule;

    ListenerNotifyTask(ClassContext classContext, TransformationRule rule) {
        this.classContext = classContext;
        this.rule = rule;
    }

    public void run() {
        for (RuleVisitor listener : rule.getListeners()) {
            try {
                listener.visit(classContext, rule);
            } catch (Throwable t) {
                AsyncTaskSubmitter.getLogger().warn(rule, t);
            }
        }
    }
}
