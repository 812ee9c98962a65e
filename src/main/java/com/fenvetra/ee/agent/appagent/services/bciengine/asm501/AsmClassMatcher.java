/*
 * Writes one log line for a class the transformer has handled, giving its dotted name, method
 * count and loader. A line is written only when a log is set and, if an engine is set, the class
 * had no methods or the engine reports its name as traced.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.util.AgentLogger3;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * Writes each class the engine's transformer rewrote, or let pass when its transformation timed out,
 * to the engine's log file.
 */
public class AsmClassMatcher implements ClassMatcher {
    private final AgentLogger3 log;
    private final InstrumentationService engine;

    public AsmClassMatcher(Instrumentation instrumentation, ClassFileTransformer transformer, AgentLogger3 log,
                           InstrumentationService engine) {
        this.log = log;
        this.engine = engine;
    }

    public void classTransformed(String className, ClassLoader loader, int methodCount) {
        // The engine is asked with the name as passed in, before slashes become dots.
        if (log != null && (engine == null || methodCount == 0 || engine.isTracedName(className))) {
            log.log(className.replace('/', '.') + " " + methodCount + " " + loader);
        }
    }
}
