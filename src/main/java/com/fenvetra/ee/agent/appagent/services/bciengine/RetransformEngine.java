/*
 * Picks loaded classes by exact name or by the filters of a set of rules, then reads each class
 * file back from its loader. retransformNamedClasses and retransformFiltered only choose the
 * classes; both end in retransformClasses. That method counts the classes that went through in the
 * engine's statistics, tells the listener about each one, and throws last, listing those that
 * failed. The Instrumentation comes from the context when one is given, otherwise from the engine.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has loaded classes rewritten again by the engine's transformer, through a {@link ClassRedefiner}:
 * the original class file is read from the class's loader and the rewritten one redefines the class.
 */
class RetransformEngine {
    private final InstrumentationService engine;
    private final Instrumentation instrumentation;

    RetransformEngine(InstrumentationContext context, InstrumentationService engine) {
        this.engine = engine;
        this.instrumentation = context == null ? engine.getInstrumentation() : context.getInstrumentation();
    }

    boolean isEnabled() {
        // False when there is no Instrumentation; otherwise it depends on whether the JVM allows
        // classes to be redefined.
        return instrumentation != null && instrumentation.isRedefineClassesSupported();
    }

    void retransformClasses(ClassListener listener, Class<?>... classes) throws InstrumentationException {
        List<TransformableClass> targets = new ArrayList<TransformableClass>();
        for (Class<?> c : classes) {
            // Classes the JVM won't let be modified, and classes whose class file the loader can't
            // supply, are skipped quietly rather than reported as failed.
            byte[] bytes = instrumentation.isModifiableClass(c) ? readClassFile(c) : null;
            if (bytes != null) {
                targets.add(new TransformableClass(c.getName(), bytes, c.getClassLoader()));
            }
        }
        Collection<TransformableClass> failed = new ClassRedefiner(instrumentation, engine.getBciConfig()).filterTargets(targets);
        // The targets filterTargets returns are treated as failed; the rest count as rewritten.
        targets.removeAll(failed);
        AgentStatistics stats = engine.getStatistics();
        if (stats != null) {
            // Only the classes that went through are counted. For example, 5 targets with 1
            // failure add 4.
            stats.incrementNumClassesRetransformed(targets.size());
        }
        for (TransformableClass target : targets) {
            // A TransformationException from the listener is ignored, so the remaining classes are
            // still reported.
            if (listener != null) {
                try {
                    listener.classTransformed(target.getName(), target.getLoader(), 0);
                } catch (TransformationException e) {
                    // its loader is gone
                }
            }
        }
        // Failures are thrown only after the successful classes have been counted and reported.
        if (!failed.isEmpty()) {
            throw new InstrumentationException(failed.toString());
        }
    }

    void retransformNamedClasses(ClassListener listener, String... classNames) throws InstrumentationException {
        // Names are compared with Class.getName, so they must be dotted binary names such as
        // com.x.Outer$Inner. A class loaded by two loaders is picked once for each loader.
        Set<String> names = new HashSet<String>(Arrays.asList(classNames));
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            if (names.contains(c.getName())) {
                classes.add(c);
            }
        }
        retransformClasses(listener, classes.toArray(new Class<?>[classes.size()]));
    }

    /**
     * Rewrites again the loaded classes that any of the rules, added or removed, selects.
     */
    void retransformFiltered(ClassListener listener, Set<InstrumentationRule> rules, Set<InstrumentationRule> excludes,
                             boolean matchNonStatic) throws InstrumentationException {
        // Added and removed rules are joined, because a class that either kind selects must be
        // rewritten again. excludes may be null.
        Set<InstrumentationRule> all = new HashSet<InstrumentationRule>(rules);
        if (excludes != null) {
            all.addAll(excludes);
        }
        InstrumentationRule[] candidates = all.toArray(new InstrumentationRule[all.size()]);
        List<Class<?>> selected = new ArrayList<Class<?>>();
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            // Arrays, interfaces, primitives and classes the JVM won't let be modified are never
            // candidates.
            if (c.isArray() || c.isInterface() || c.isPrimitive() || !instrumentation.isModifiableClass(c)) {
                continue;
            }
            ClassContext cc = new ClassContext(c.getClassLoader(), c.getName());
            List<InstrumentationRule> named = new ArrayList<InstrumentationRule>();
            for (InstrumentationRule rule : candidates) {
                // Class names are tested first; a rule with no class filter keeps every class.
                if (rule.getFilterConfig().getClassFilter() == null || rule.getFilterConfig().getClassFilter().matches(cc)) {
                    named.add(rule);
                }
            }
            // The class file is read only when some rule passed the name test, so classes that no
            // rule names are never read.
            byte[] bytes = named.isEmpty() ? null : readClassFile(c);
            // selectSpecs then also applies method filters to the parsed class. The class is
            // chosen when at least one rule remains.
            if (bytes != null && engine.getTransformState().selectSpecs(cc,
                    new ClassContext2(c.getName(), bytes, c.getClassLoader(), engine), null,
                    named.toArray(new InstrumentationRule[named.size()])).length > 0) {
                selected.add(c);
            }
        }
        // With nothing selected, retransformClasses is not called, so nothing is thrown and the
        // statistics are not updated.
        if (!selected.isEmpty()) {
            retransformClasses(listener, selected.toArray(new Class<?>[selected.size()]));
        }
    }

    private static byte[] readClassFile(Class<?> c) {
        String resource = c.getName().replace('.', '/') + ".class";
        // A boot class has a null loader, so its class file is looked up through the system
        // resources. For example, java.lang.String is read as java/lang/String.class.
        InputStream in = c.getClassLoader() != null ? c.getClassLoader().getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try {
            return ClassBytecodeSource.readStreamBytes(in);
        } catch (IOException e) {
            // A read failure gives null, which callers treat like a missing class file: the class
            // is skipped.
            return null;
        }
    }
}
