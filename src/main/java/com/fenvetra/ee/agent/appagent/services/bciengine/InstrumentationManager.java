/*
 * Keeps the engine's instrumentation rules, class-load hooks and string match keys in
 * copy-on-write sets, and gives each rule a numeric id that rewritten code passes back at run
 * time. The transformer asks isExcluded, isTraced and selectSpecs whether and how to rewrite a
 * class, and it records each rewritten class by loader with markTransformed. notifyHooks queues
 * the matching hooks' listeners on the scheduler, passing the engine given to setEngine into each
 * ClassContext2 it builds.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.util.spi.Scheduler;
import org.objectweb.asm.ClassReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The rules the transformer applies (the engine's transform state): which classes and methods
 * are rewritten, and the transformation ids the rewritten code passes to the delegators.
 */
public class InstrumentationManager implements RuleRegistry {

    /**
     * Package prefixes in slashed form with a trailing slash, such as
     * com/fenvetra/ee/agent/appagent/entrypoint/bciengine/. isExcluded compares class names
     * against them.
     */
    private static final String bootPackage = packageOf(BaseMethodInterceptorDelegatorBoot.class);
    private static final String asmPackage = packageOf(ClassReader.class);

    private final ChunkStore store;
    private final AgentLogger3 config;
    private volatile InstrumentationService engine;
    private volatile boolean enabled = true;
    /**
     * Copy-on-write, so the transformer can iterate over these sets while rules are added or
     * removed. getSpecs and getHooks return the live sets.
     */
    private final Set<InstrumentationRule> specs = new CopyOnWriteArraySet<InstrumentationRule>();
    private final Set<TransformationRule> hooks = new CopyOnWriteArraySet<TransformationRule>();
    private final Set<StringMatchKey> rules = new CopyOnWriteArraySet<StringMatchKey>();
    private final List<InstrumentationProbe> probes = new CopyOnWriteArrayList<InstrumentationProbe>();
    /**
     * Paired with probes: the probe with id n sits at index n-1 of the list, and this map finds it
     * by rule.
     */
    private final Map<InstrumentationRule, InstrumentationProbe> probeByRule = new ConcurrentHashMap<InstrumentationRule, InstrumentationProbe>();
    /**
     * Rewritten class names for each loader. The weak keys let the entry of an unloaded loader be
     * dropped. Every access synchronizes on this map because WeakHashMap is not thread-safe.
     */
    private final Map<ClassLoader, Set<String>> transformed = new WeakHashMap<ClassLoader, Set<String>>();
    /**
     * Names for classes whose loader arrives as null, meaning the boot loader.
     */
    private final Set<String> bootTransformed = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Replaced as a whole and never changed in place, so isTraced reads a complete set without
     * locking.
     */
    private volatile Set<String> patterns = Collections.emptySet();
    private final AsyncTaskSubmitter hookTasks;

    public InstrumentationManager(ChunkStore store, AgentLogger3 config, Scheduler scheduler) {
        this.store = store;
        this.config = config;
        this.hookTasks = new AsyncTaskSubmitter(scheduler);
    }

    private static String packageOf(Class<?> c) {
        String n = c.getName();
        // For org.objectweb.asm.ClassReader, the name is cut after its last dot (the dot is kept)
        // and becomes org/objectweb/asm/. The trailing slash stops the prefix from matching a
        // package such as org/objectweb/asmx.
        return n.substring(0, n.lastIndexOf('.') + 1).replace('.', '/');
    }

    public void setEngine(InstrumentationService engine) {
        this.engine = engine;
    }

    /**
     * Sets the names of the classes whose rewriting is written to the engine's log.
     */
    public void setPatterns(List<String> names) {
        // Null clears the patterns.
        patterns = names == null ? Collections.<String>emptySet() : new HashSet<String>(names);
    }

    /**
     * @return the names not traced before, to be rewritten again
     */
    public String[] addPatterns(List<String> names) {
        if (names == null) {
            return new String[0];
        }
        // The method copies the set, adds to the copy, then publishes it with one write. For
        // example, patterns {a} with names [a, b, b] returns [b], because a and the second b fail
        // all.add.
        Set<String> all = new HashSet<String>(patterns);
        List<String> added = new ArrayList<String>();
        for (String name : names) {
            if (all.add(name)) {
                added.add(name);
            }
        }
        patterns = all;
        return added.toArray(new String[added.size()]);
    }

    public boolean isTraced(String className) {
        // Patterns are held in dotted form, so com/x/Foo is checked as com.x.Foo.
        return patterns.contains(className.replace('/', '.'));
    }

    public void applyDefinitions(Collection<?> definitions) {
        for (Object definition : definitions) {
            if (definition instanceof InstrumentationRule) {
                addSpec((InstrumentationRule) definition);
            }
        }
    }

    /** Nothing reads the methods back by class, so none is kept. */
    public void addClassMethods(Class<?> clazz, List<InstrumentationRule[]> methods) {
    }

    public void log(String message) {
        // With no store, messages are dropped.
        if (store != null) {
            store.add(message);
        }
    }

    /**
     * @return the id the rewritten code passes for this rule; the same rule always gets the same id
     */
    public synchronized int probeId(InstrumentationRule rule) {
        // Synchronized so that one rule cannot get two ids and two rules cannot share an id. Each
        // id is the list size plus one: the first rule gets 1 and the next gets 2. No probe is
        // ever removed, so a rule that is removed and added again keeps its id.
        InstrumentationProbe probe = probeByRule.get(rule);
        if (probe == null) {
            probe = new InstrumentationProbe(probes.size() + 1, rule);
            probes.add(probe);
            probeByRule.put(rule, probe);
        }
        return probe.getId();
    }

    public InstrumentationProbe getProbe(int id) {
        // Ids start at 1. Zero, a negative id, or an id past the last probe gives null.
        return id > 0 && id <= probes.size() ? probes.get(id - 1) : null;
    }

    public void markTransformed(String className, ClassLoader loader) {
        // A null loader means the boot loader.
        if (loader == null) {
            bootTransformed.add(className);
            return;
        }
        synchronized (transformed) {
            Set<String> names = transformed.get(loader);
            if (names == null) {
                names = new HashSet<String>();
                transformed.put(loader, names);
            }
            names.add(className);
        }
    }

    public boolean isLoaded(String className, ClassLoader loader) {
        // The lookup uses the slashed form of the name, so com.x.Foo is looked up as com/x/Foo.
        String name = className.replace('.', '/');
        if (loader == null) {
            return bootTransformed.contains(name);
        }
        synchronized (transformed) {
            Set<String> names = transformed.get(loader);
            return names != null && names.contains(name);
        }
    }

    public void addSpecs(Set<InstrumentationRule> rules) {
        for (InstrumentationRule rule : rules) {
            addSpec(rule);
        }
    }

    public void removeSpecs(Set<InstrumentationRule> rules) {
        // Only the rules are removed; their probe ids stay.
        specs.removeAll(rules);
    }

    public void addSpec(InstrumentationRule rule) throws IllegalArgumentException {
        // Null is refused before it reaches the probe map, whose ConcurrentHashMap rejects null
        // keys.
        if (rule == null) {
            throw new IllegalArgumentException();
        }
        specs.add(rule);
        // The id is assigned now, so it exists before any class is rewritten for this rule.
        probeId(rule);
    }

    public void removeSpec(InstrumentationRule rule) throws IllegalArgumentException {
        specs.remove(rule);
    }

    public void updateSpec(InstrumentationRule rule) throws IllegalArgumentException {
        // Removed first because adding an equal element to a copy-on-write set keeps the old one;
        // this way the new instance takes its place. The probe id stays the same.
        specs.remove(rule);
        addSpec(rule);
    }

    /**
     * Tells the listeners of each class-load hook whose class and type matchers select the class being loaded.
     */
    public void notifyHooks(ClassLoader loader, String className, byte[] bytes) {
        // With no hooks, no context is built and nothing is matched.
        if (hooks.isEmpty()) {
            return;
        }
        ClassContext cc = new ClassContext(loader, className);
        // Built lazily, at most once per call, and only when a hook has a method matcher, because
        // it wraps the class bytes.
        ClassContext2 cc2 = null;
        for (TransformationRule hook : hooks) {
            try {
                MatchSpec target = hook.getTarget();
                // A null class matcher accepts every class.
                if (target.getClassMatcher() != null && !target.getClassMatcher().matches(cc)) {
                    continue;
                }
                if (target.getMethodMatcher() != null && cc2 == null) {
                    cc2 = new ClassContext2(className.replace('/', '.'), bytes, loader, engine);
                }
                // A matching hook is handed to the scheduler-backed submitter rather than run
                // here.
                if (target.getMethodMatcher() == null || target.getMethodMatcher().matches(cc, cc2)) {
                    hookTasks.submitTask(cc, hook);
                }
            } catch (Throwable t) {
                AsyncTaskSubmitter.getLogger().warn(hook, t);
            }
        }
    }

    public void addHook(TransformationRule hook) {
        hooks.add(hook);
    }

    public void removeHook(TransformationRule hook) {
        hooks.remove(hook);
    }

    public void addRule(StringMatchKey key) {
        rules.add(key);
    }

    public void replaceRules(Set<StringMatchKey> keys) {
        rules.clear();
        rules.addAll(keys);
    }

    public void removeRule(StringMatchKey key) {
        rules.remove(key);
    }

    public void removeRules(Set<StringMatchKey> keys) {
        rules.removeAll(keys);
    }

    /** No matching goes through handlers, so none is kept. */
    public void addHandler(StringMatchSet handler) {
    }

    public void removeHandler(StringMatchSet handler) {
    }

    public boolean hasSpec(InstrumentationRule rule) {
        return specs.contains(rule);
    }

    public Set<InstrumentationRule> getSpecs() {
        return specs;
    }

    public Set<TransformationRule> getHooks() {
        return hooks;
    }

    /**
     * @return true for classes never rewritten: the boot-side entry points and the bytecode library
     */
    public boolean isExcluded(String className) {
        // Accepts dotted or slashed names. For example, org.objectweb.asm.ClassReader becomes
        // org/objectweb/asm/ClassReader and matches the bytecode library prefix.
        String name = className.replace('.', '/');
        return name.startsWith(bootPackage) || name.startsWith(asmPackage);
    }

    public boolean hasRule(StringMatchKey key) {
        return rules.contains(key);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the rules among the candidates whose class part selects the class
     */
    public InstrumentationRule[] selectSpecs(ClassContext cc, ClassContext2 cc2, MethodContext mc, InstrumentationRule[] candidates) {
        List<InstrumentationRule> selected = new ArrayList<InstrumentationRule>();
        for (InstrumentationRule rule : candidates) {
            FilterConfig f = rule.getFilterConfig();
            // A null class filter accepts the class.
            if (f.getClassFilter() != null && !f.getClassFilter().matches(cc)) {
                continue;
            }
            // A rule with a method filter needs the parsed class. When cc2 is null, that rule is
            // dropped, not accepted.
            if (f.getMethodFilter() != null && (cc2 == null || !f.getMethodFilter().matches(cc, cc2))) {
                continue;
            }
            selected.add(rule);
        }
        return selected.toArray(new InstrumentationRule[selected.size()]);
    }

    /** The manager sends no events, so no listener is kept. */
    public void addListener(InstrumentationService listener) {
    }

    public AgentLogger3 getConfig() {
        return config;
    }
}
