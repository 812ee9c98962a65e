/*
 * Finds already-loaded classes that match the active instrumentation rules and registers per-class
 * rules for them with the base pending-rule tracker. The start method schedules a periodic
 * ServiceTask. scheduleRescan weighs the class names gathered by onEvent, the dirty flag and a
 * metric delta, then schedules a repeating MonitorTask over a snapshot of all loaded classes.
 * Through runScan that task calls scanClasses, which works in time slices, resumes at the task's
 * count, matches classes against candidate rules and commits the results. The atomically swapped
 * pendingClassNames map, cacheDirty, the scanTask handle and pendingTransforms link these steps,
 * and service property changes retune the slice length, the scan period and the enabled state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StringListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PendingRuleTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRuleType;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReentryException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.MetricCounter;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the base tracker with retransform turned on, as a listener for service property changes
 * and class-name events, and as a TransactionContext exposing the instrumentation service and scan
 * state.
 */
public class TransactionClassScanner extends PendingRuleTracker implements ServicePropertyListener, StringListener, TransactionContext {

    /**
     * Initial delay of the periodic task in milliseconds: 300000 ms is 5 minutes.
     */
    private static final int initialDelayMillis = 300000;
    /**
     * Period of the periodic task in milliseconds: 900000 ms is 15 minutes.
     */
    private static final int periodMillis = 900000;

    /**
     * Longest time in milliseconds one scanClasses call runs before it yields. It is checked only
     * every 50 classes, so a slice can run a little longer; a service property can change it.
     */
    private volatile int timeSliceMillis = 100;
    /**
     * Seconds between repeated runs of a scheduled scan task; the first run starts with no delay.
     * A service property can change it.
     */
    private volatile int scanDelaySeconds = 5;

    /**
     * Loader class name that isExcludedLoader compares against each loader's class and its
     * ancestors.
     */
    private static final String loaderTypeName = fromXorChars(toXorChars(""));
    /**
     * Route key passed to the event sink for each class that receives a per-class rule.
     */
    private static final String hookKey = fromXorChars(toXorChars(""));
    private static final String secondaryLoaderTypeName = fromXorChars(toXorChars(""));

    /**
     * Makes the first scheduleRescan treat the cache as invalidated and discard the names gathered
     * so far, so the first scan covers the whole snapshot.
     */
    private boolean firstRun = true;

    private final Instrumentation instrumentation;
    private final InstrumentationService context;
    /**
     * Names of classes whose matching threw; later scans skip them. The set is wrapped as
     * synchronized.
     */
    private final Set<String> skippedClassNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Runtime switch set through setEnabled. It differs from the system property checked by
     * isEnabledByProperty, and both must allow a rescan.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    private static final Logger logger2 = Logger.getLogger(fromXorChars(toXorChars("")));

    /**
     * Last value of the enable property that triggered a rescan; any other value triggers another
     * one.
     */
    private String lastPropertyValue;

    private ScheduledHandle periodicTask;
    private ScheduledHandle scanTask;

    /**
     * Set by resetPendingScan. While it is set, onEvent stops collecting names, and the next
     * scheduleRescan clears it and counts it as a change.
     */
    private final AtomicBoolean cacheDirty = new AtomicBoolean(false);
    /**
     * Held in an AtomicReference so scheduleRescan can take the filled map and install an empty
     * one in one step, while onEvent keeps adding to the new map.
     */
    private final AtomicReference<Map<String, String>> pendingClassNames = new AtomicReference<Map<String, String>>(new ConcurrentHashMap<String, String>());

    /**
     * Set by start. refreshScan does nothing until then.
     */
    private volatile boolean started = false;
    private final TransactionConfigStore eventSink;

    private MetricCounter metricService;
    /**
     * True once a metric lookup has finished without needing a retry; see lookupMetricService.
     */
    private boolean serviceLookupDone;
    /**
     * Counter reading from the previous takeMetricDelta call, used to work out the difference.
     */
    private int lastMetricCounter;

    /**
     * Maps each source rule to its matched class names and the per-class rules built for each.
     * scheduleRescan uses it to force-skip classes under active rules and to retire rules that are
     * no longer active.
     */
    Map<InstrumentationRule, Map<String, Set<InstrumentationRule>>> pendingTransforms = new HashMap<InstrumentationRule, Map<String, Set<InstrumentationRule>>>();

    /**
     * Filled once by the static initializer; entries are used by index as log texts and property
     * names.
     */
    private static final String[] stringTable;

    public TransactionClassScanner(Instrumentation instrumentation, InstrumentationService serv, TransactionConfigStore transactionEventListener) {
        // The logger and service go to the base tracker along with a false flag whose meaning is
        // set by that class.
        super(logger2, serv, false);
        this.instrumentation = instrumentation;
        this.context = serv;
        this.eventSink = transactionEventListener;
        // Switches the base tracker to retransform mode so rules can apply to classes that are
        // already loaded.
        super.setRetransform(true);
        if (AgentFlags.flipped) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

    public void start(InstrumentationContext ctx) {
        this.started = true;
        // Only the system property is checked here, not the runtime enabled flag.
        boolean isEnabled = isEnabledByProperty();
        if (isEnabled) {
            scheduleScan(initialDelayMillis, periodMillis);
            // The periodic scan is still scheduled when the service is unavailable; scanClasses
            // will then skip committing.
            if (!context.isAvailable()) {
                logger2.info(stringTable[20]);
            }
            return;
        }
        logger2.info(stringTable[19]);
    }

    /**
     * Cancels any earlier periodic task without interrupting it before scheduling a new one. The
     * periodMillis parameter hides the field of the same name.
     */
    private void scheduleScan(int delay, int periodMillis) {
        if (periodicTask != null) {
            periodicTask.cancel(false);
            periodicTask = null;
        }

        // Marks the cache dirty and drops any scheduled scan, so the next rescan does a full pass
        // instead of only pending classes.
        resetPendingScan();

        logger2.info(stringTable[33] + periodMillis + stringTable[32]);

        periodicTask = ConfigurationHolder.getServiceComponent().schedule(new ServiceTask(this, null), delay, periodMillis, AgentTimeUnit.MILLISECONDS);
    }

    public void setEnabled(boolean flag) {
        // Reschedules only on a false-to-true change. It runs before the flag is set, so enabling
        // twice does not schedule twice.
        if (!enabled.get() && flag) {
            scheduleScan(initialDelayMillis, periodMillis);
        }
        enabled.set(flag);
        // Disabling cancels the periodic task and any running scan task with interrupt and clears
        // both handles.
        if (!enabled.get()) {
            if (periodicTask != null) {
                logger2.info(stringTable[8]);
                periodicTask.cancel(true);
                periodicTask = null;
            }

            if (scanTask != null) {
                logger2.info(stringTable[7]);
                scanTask.cancel(true);
                scanTask = null;
            }
        }
    }

    /**
     * Stores the per-class rules built from a source rule for one class, replacing any earlier set
     * for that same class.
     */
    private void recordTransform(String className, InstrumentationRule rule, Set<InstrumentationRule> matchRules) {
        Map<String, Set<InstrumentationRule>> byRule = pendingTransforms.get(rule);
        if (byRule == null) {
            byRule = new HashMap<String, Set<InstrumentationRule>>();
            pendingTransforms.put(rule, byRule);
        }
        byRule.put(className, matchRules);
    }

    /**
     * Decides whether a new scan is needed and builds it. It returns early when disabled, when the
     * property disables scanning, when the agent is not registered, or when a scan is already
     * pending. targetRules is the set of currently active source rules.
     */
    private synchronized void scheduleRescan(Set<InstrumentationRule> targetRules) {

        if (!enabled.get()) {
            return;
        }

        if (!isEnabledByProperty()) {
            return;
        }

        // Skip scanning while the agent is not registered.
        if (!JavaAgentBootExtension.getInstance().getBootServiceProvider().getServiceRegistry().isRegistered()) {
            return;
        }

        // A scan is already scheduled.
        if (null != scanTask) {
            return;
        }

        // Takes the names gathered so far and installs an empty map, so names arriving later wait
        // for the next scan.
        Map<String, String> pending = pendingClassNames.getAndSet(new ConcurrentHashMap<String, String>());

        boolean cacheInvalidated = cacheDirty.getAndSet(false);
        if (firstRun) {
            cacheInvalidated = true;
            pending.clear();
            firstRun = false;
        }

        // takeMetricDelta returns -1 when no metric service exists, which counts as a change, so
        // scans are never skipped for lack of metrics. With a counter at 120 and a previous
        // reading of 100, the delta is 20, which also counts as a change.
        boolean metricsChanged = takeMetricDelta() != 0;
        boolean pendingChanged = pending.size() != 0;

        if ((!pendingChanged && !metricsChanged && !cacheInvalidated)) {
            if (logger2.isDebugEnabled()) {
                logger2.debug(stringTable[28]);
            }
            return;
        } else if (logger2.isDebugEnabled()) {
            String msg = stringTable[31] + pending.size() + stringTable[30] + cacheInvalidated;
            logger2.debug(msg);
        }

        // Classes that already hold per-class rules for a still-active source rule. scanClasses
        // skips these names, and their rules go into forcedRules.
        Set<String> forcedClasses = new HashSet<String>();
        Set<InstrumentationRule> forcedRules = new HashSet<InstrumentationRule>();
        boolean ruleRemoved = false;

        Iterator<InstrumentationRule> it = pendingTransforms.keySet().iterator();

        while (it.hasNext()) {

            InstrumentationRule rule = it.next();

            // An active rule keeps its recorded classes. Any other rule has its per-class rules
            // removed from the transform state and its entry dropped.
            if (targetRules.contains(rule)) {

                Map<String, Set<InstrumentationRule>> byRule = pendingTransforms.get(rule);
                if (byRule != null) {
                    forcedClasses.addAll(byRule.keySet());
                    Iterator<Set<InstrumentationRule>> itRuleSets = byRule.values().iterator();
                    while (itRuleSets.hasNext()) {
                        Set<InstrumentationRule> matchRules = itRuleSets.next();
                        forcedRules.addAll(matchRules);
                    } // while rule sets
                } // if by rule
            } // if target rule applies
            else {
                // Rule is no longer active. Retire the match rule sets previously used for this rule.
                Map<String, Set<InstrumentationRule>> byRule = pendingTransforms.get(rule);
                if (byRule != null) {
                    Iterator<Set<InstrumentationRule>> itRuleSets = byRule.values().iterator();
                    while (itRuleSets.hasNext()) {
                        Set<InstrumentationRule> matchRules = itRuleSets.next();
                        context.getTransformState().removeSpecs(matchRules);
                        if (logger2.isDebugEnabled()) {
                            logger2.debug(stringTable[29] + rule);
                        }
                        // Set once for each removed rule set, so the scan task knows that a change
                        // must be committed even if nothing new matches.
                        ruleRemoved = true;
                    } // while rule sets
                } // if by rule
                // Removing through the iterator keeps the key-set iteration valid; a direct map
                // remove here would break it.
                it.remove();
            }

        } // while keySet

        // Takes the loaded-class snapshot now. Classes loaded after this point reach a later scan
        // through onEvent.
        MonitorTask task = new MonitorTask(this, instrumentation.getAllLoadedClasses(), pending, forcedClasses, targetRules, cacheInvalidated, ruleRemoved, forcedRules);

        // Repeats every scanDelaySeconds. scanClasses cancels this handle once the task's count
        // reaches the end of the snapshot.
        scanTask = ConfigurationHolder.getServiceComponent().schedule(task, 0 /* no delay */, scanDelaySeconds, AgentTimeUnit.SECONDS);

        if (logger2.isDebugEnabled()) {
            logger2.debug(stringTable[26] + scanDelaySeconds + stringTable[27]);
        }
    }

    /**
     * Runs one time slice of a scan task and returns how many classes reached matching in this
     * slice. Progress is kept in the task's count, so a later call resumes where this one stopped.
     * The parameter hides the scanTask field, which is why the field is used through this.
     */
    private int scanClasses(MonitorTask scanTask) {
        boolean mods = false;
        int classMethodCount = 0;

        Set<InstrumentationRule> candidateRules = scanTask.candidates;
        Map<String, String> pendingClassTransformEvents = scanTask.properties;
        Set<String> forcedClassNames = scanTask.names;
        boolean force = scanTask.strict;
        // mods starts from the task's running flag, so a slice can commit even when it finds no
        // new match.
        mods = scanTask.running;
        Class[] classes = scanTask.classes;

        ClassContext classContext = new ClassContext(null, null);

        // Rules gathered across slices. After a commit they are cleared, so none is added twice.
        Set<InstrumentationRule> previousMatches = scanTask.excluded;

        long scanTimeStart = System.currentTimeMillis();

        for (; scanTask.count < classes.length; scanTask.count++) {
            Class clazz = classes[scanTask.count];
            // The elapsed time is checked at indexes 0, 50, 100 and so on. With a 100 ms slice and
            // 120 ms used at index 150, mods is saved and the method returns before index 150 is
            // handled. The next call starts at 150.
            if ((scanTask.count % 50) == 0) {
                long scanDurationMillis = System.currentTimeMillis() - scanTimeStart;
                if (scanDurationMillis > timeSliceMillis) {
                    scanTask.running = mods;
                    return classMethodCount;
                }
            }

            isExcludedLoader(clazz);
            String className = clazz.getName();
            classContext.setClass(clazz);

            if (!force && (pendingClassTransformEvents.get(className)) == null && (clazz.getClassLoader() != null) && !AgentFlags.flipped) {
                // Only scan when forced, when the class is pending, or for bootstrap classes.
                continue;
            }

            // Names recorded for an active rule are skipped, so their per-class rules are not
            // rebuilt.
            if (forcedClassNames.contains(className)) {
                if (logger2.isDebugEnabled()) {
                    logger2.debug(stringTable[16] + clazz.getName());
                }
                continue;
            }

            if (skippedClassNames.contains(className) && !AgentFlags.flipped) {
                continue;
            }

            // Classes defined by the agent's own loaders are never matched.
            if (clazz.getClassLoader() != null && IAgentClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                if (logger2.isDebugEnabled()) {
                    logger2.debug(stringTable[15] + clazz.getName() + stringTable[14]);
                }
                continue;
            }

            try {
                // Counts every class that gets this far, including ones that isInstrumentable then
                // filters out.
                classMethodCount++;

                // Internal slash-separated form, as used by the transform state and
                // InterceptorLookup.
                String name2 = clazz.getName().replace('.', '/');
                // Matching runs when isInstrumentable returns false, meaning the transform state
                // does not already report the class as loaded for its loader.
                if (!isInstrumentable(clazz, name2) || AgentFlags.flipped) {
                    ClassContext loaderContext = new ClassContext(clazz.getClassLoader(), clazz.getName());
                    ClassContext2 classContext2 = new ClassContext2(clazz, context.isTracedName(clazz.getName()), context);

                    for (InstrumentationRule maybeTarget : candidateRules) {

                        FilterConfig f = maybeTarget.getFilterConfig();
                        if (!shouldSkip(maybeTarget, f, className, name2, classContext) || AgentFlags.flipped) {
                            MatchResult result = null;

                            // Any Throwable from matching puts the class in skippedClassNames, so
                            // later scans pass over it.
                            try {
                                result = matchClass(maybeTarget, f, clazz, className, loaderContext, classContext2);
                            } catch (Throwable t) {
                                logger2.warn(stringTable[17] + className + stringTable[12] + t.getMessage() + stringTable[11]);
                                if (logger2.isDebugEnabled()) {
                                    logger2.debug(stringTable[17] + className + stringTable[12] + t.getMessage() + stringTable[11], t);
                                }
                                skippedClassNames.add(className);
                            }

                            if (result != null) {

                                // A handler-based result only notifies the event sink. Otherwise
                                // the per-class rules are queued for commit and recorded under
                                // their source rule.
                                if (result.isHandlerBased()) {
                                    eventSink.notifyHandler(result.getHandlerKey(), className);
                                } else {
                                    previousMatches.addAll(result.getRules());
                                    //used for retransform
                                    mods = true;

                                    recordTransform(className, maybeTarget, result.getRules());

                                    eventSink.addRoute(hookKey, className);

                                }

                            }
                        }
                    }
                } //instrumentable
            } catch (Throwable t) {
                logger2.warn(stringTable[13] + className, t);
            }
        }

        // Nothing is committed while the service is unavailable. In that case previousMatches
        // keeps its rules for a later slice.
        if ((mods) && context.isAvailable()) {

            try {

                super.commit();

                // Each gathered rule is added between the base tracker's commit and applyChanges.
                for (InstrumentationRule rule : previousMatches) {
                    super.addRule(rule);
                }

                super.applyChanges();

            } catch (InstrumentationException e) {
                e.log(logger2, this.getClass().getSimpleName() + stringTable[18]);
            }

            previousMatches.clear();

        }

        // At the end of the snapshot the repeating task is cancelled and its handle cleared, which
        // lets scheduleRescan schedule the next scan.
        if (scanTask.count == classes.length && this.scanTask != null) {
            this.scanTask.cancel(true);
            this.scanTask = null;
        }

        return classMethodCount;
    }

    /**
     * Returns true for bootstrap classes, for loaders that match neither name, and when reflection
     * fails. For the first loader type, a set flag returns false; otherwise the second check runs,
     * which returns the value of its own flag, with a null flag counting as false.
     */
    private boolean isExcludedLoader(Class clazz) {

        // Checks the loader's class name and its inheritance hierarchy.
        ClassLoader loader = clazz.getClassLoader();
        if (loader != null) {
            Class loaderClass = loader.getClass();
            if (loaderClass.getName().equals(loaderTypeName) || ReflectionUtil.hasAncestorNamed(loaderClass, loaderTypeName)) {
                try {
                    Boolean loaderFlag = (Boolean) ReflectionUtil.getPathValue(loader, stringTable[35]);
                    if (loaderFlag != null && loaderFlag.booleanValue()) {
                        return false; // flag is set on the loader. Don't exclude it.
                    }
                } catch (ReflectionException e) {
                    return true; // something went wrong. Exclude the loader.
                }
            }
            if (loaderClass.getName().equals(secondaryLoaderTypeName) || ReflectionUtil.hasAncestorNamed(loaderClass, secondaryLoaderTypeName)) {
                try {
                    Boolean loaderFlag = (Boolean) ReflectionUtil.getFieldValueFlag(loader, stringTable[36], true);
                    return (loaderFlag != null && loaderFlag.booleanValue());
                } catch (ReflectionException e) {
                    return true; // something went wrong. Exclude the loader.
                }
            }
        }
        return true;
    }

    private boolean isEnabledByProperty() {
        // The property name joins two table entries, with dashes turned into dots. If the joined
        // name is empty, the property is treated as absent.
        String property = (stringTable[10] + stringTable[2]).isEmpty() ? null : System.getProperty(stringTable[10] + stringTable[2].replace('-', '.'));
        // A missing property means enabled. Any other value enables scanning only if
        // Boolean.parseBoolean accepts it, so any value other than a case-insensitive true
        // disables it.
        return property == null || Boolean.parseBoolean(property);
    }

    /**
     * Applies the class-level filter first, then returns a match for the first declared method and
     * then the first public constructor that the annotation filter accepts. Inherited methods are
     * not examined. Returns null when nothing matches or when a ReentryException is raised.
     */
    private MatchResult matchClass(InstrumentationRule instrumentationRule, FilterConfig maybeTarget, Class clazz, String className, ClassContext classContext1, ClassContext2 classContext2) {
        boolean clsMatch = maybeTarget.getMethodFilter().matches(classContext1, classContext2);

        if (clsMatch) {

            try {

                // Bind the rule to the class name and its loader.
                instrumentationRule.notifyBefore(classContext1.getName(), classContext1.getLoader());

                for (Method next : clazz.getDeclaredMethods()) {

                    InvocationContext context = new InvocationContext(next);

                    if (maybeTarget.getAnnotationFilter().accepts(context)) {
                        return createMatch(instrumentationRule, maybeTarget, clazz, className, next.getName(), next.getParameterTypes());
                    }

                    if (AgentFlags.flipped) {
                        break;
                    }
                }

                for (Constructor next : clazz.getConstructors()) {

                    InvocationContext context = new InvocationContext(next);

                    if (maybeTarget.getAnnotationFilter().accepts(context)) {
                        return createMatch(instrumentationRule, maybeTarget, clazz, className, next.getName(), next.getParameterTypes());
                    }

                    if (AgentFlags.flipped) {
                        break;
                    }

                }

            } catch (ReentryException ex) {
                if (logger2.isDebugEnabled()) {
                    logger2.debug(String.format(stringTable[34], ex), ex);
                }
            }
        }
        return null;
    }

    /**
     * Builds the match result. A rule with a handler key records a route and returns that key.
     * Otherwise it returns a set holding one new rule that targets this class by name, keeping the
     * source rule's annotation filter, interceptor and label.
     */
    private MatchResult createMatch(InstrumentationRule maybeTarget, FilterConfig f, Class clazz, String className, String memberName, Class<?>[] parameterTypes) {
        if (logger2.isDebugEnabled()) {
            logger2.debug(stringTable[22] + className + stringTable[24] + stringTable[25] + maybeTarget + stringTable[21] + memberName + stringTable[23] + handlerKey(maybeTarget) + "");
        }

        // Handler-based rule: record the route and match on the handler key
        if (handlerKey(maybeTarget) != null) {
            eventSink.addRoute(handlerKey(maybeTarget), className);
            return new MatchResult(handlerKey(maybeTarget));
        }
        // MatchResult gets given a new rule
        else {

            ClassRule ruleClass = new ClassRule(className, f.getAnnotationFilter());
            InstrumentationRule newMatch = new InstrumentationRule(ruleClass, maybeTarget.getInterceptorClass());
            Set<InstrumentationRule> matchRules = new HashSet<InstrumentationRule>();
            MatchRule2 methodRule = newMatchDefinition(clazz.getName(), memberName, parameterTypes, maybeTarget.getInterceptorClass().getName());
            newMatch.setLabel(maybeTarget.getLabel());
            methodRule.setTags(tags(maybeTarget));

            matchRules.add(newMatch);

            return new MatchResult(matchRules);
        }
    }

    /**
     * Returns true for annotations, interfaces, enums and primitives, and for types that the
     * transform state already reports loaded for this class's loader. scanClasses matches only
     * when this returns false.
     */
    public boolean isInstrumentable(Class clazz, String typeName) {
        if (clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() || clazz.getName().startsWith("")) {
            return true;
        } else {
            if (context.getTransformState().isLoaded(typeName, clazz.getClassLoader())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true when the rule should not be tried on this class. In order: the interceptor
     * already has a transformer for the class path; for a non-bootstrap class, a DefaultFilter
     * method filter or a ClassRuleType exclusion, or for a bootstrap class, a DefaultFilter alone;
     * the rule is marked skipped; the class filter rejects the class; or a handler route already
     * exists for it.
     */
    public boolean shouldSkip(InstrumentationRule instrumentationRule, FilterConfig f, String className, String classPath, ClassContext classContext) {
        if (InterceptorLookup.hasTransformer(classPath, instrumentationRule.getInterceptorClass().getName())) {
            return true;
        } else if (classContext.getLoader() != null) {
            if ((f.getMethodFilter() instanceof DefaultFilter || f.getExclusions() instanceof ClassRuleType)) {
                return true;
            }
        } else if (f.getMethodFilter() instanceof DefaultFilter) {
            return true;
        }

        if (isSkipped(instrumentationRule)) {
            return true;
        }

        if (!f.getClassFilter().matches(classContext)) {
            return true;
        }

        if (handlerKey(instrumentationRule) != null && eventSink.containsRoute(handlerKey(instrumentationRule), className)) {
            return true;
        }

        return false;
    }

    /**
     * Builds a class-match definition from canonical parameter type names. For example, (int,
     * String[]) gives "int" and "java.lang.String[]". getCanonicalName returns null for local and
     * anonymous classes.
     */
    public MatchRule2 newMatchDefinition(String className, String methodName, Class[] paramTypes, String superClassName) {
        String[] names = new String[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            Class type = paramTypes[i];
            names[i] = type.getCanonicalName();
            if (AgentFlags.flipped) {
                break;
            }
        }
        MatchRule2 result = new MatchRule2(POJOMatchType.MATCHES_CLASS, className, methodName, names, superClassName);
        return result;
    }

    /**
     * Does nothing before start. Otherwise it asks for a rescan with the transform state's current
     * specs as the active rules, and it logs every Throwable so no failure reaches the caller.
     */
    public synchronized void refreshScan() {

        try {

            if (!started) {
                return;
            }

            scheduleRescan(context.getTransformState().getSpecs());
        } catch (Throwable ex) {
            logger2.error(stringTable[9], ex);
        }
    }

    /**
     * Receives an internal type name for a class. While the cache is dirty the name is dropped,
     * because the next scan is a full pass anyway.
     */
    public void onEvent(String className) {

        if (!enabled.get()) {
            return;
        }

        // Invalidated caches won't hold the classname in pending, so don't add it.
        if (cacheDirty.get()) {
            return;
        }

        // Up to 2000 names are kept. At the cap, resetPendingScan clears them and marks the cache
        // dirty, so the next rescan scans every class instead of the pending ones.
        if (pendingClassNames.get().size() < 2000) {
            // Convert the internal type name to a class name.
            String javaClassName = className.replace('/', '.');
            pendingClassNames.get().put(javaClassName, "");
        } // else, too many pending classes: fall back to a full rescan.
        else {
            resetPendingScan();
        }
    }

    /**
     * Marks the cache dirty, drops gathered names and cancels any scheduled scan without
     * interrupting it, so the next rescan builds a new snapshot. It is synchronized with
     * scheduleRescan, which assigns scanTask.
     */
    public synchronized void resetPendingScan() {
        cacheDirty.set(true);
        pendingClassNames.get().clear();
        if (scanTask != null) {
            scanTask.cancel(false);
            scanTask = null;
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyName.equals(stringTable[1])) {
            // The current value is passed in as the fallback for parsing.
            timeSliceMillis = StringConfigParser.parseInt(propertyValue, timeSliceMillis);
        }

        if (propertyName.equals(stringTable[4])) {
            scanDelaySeconds = StringConfigParser.parseInt(propertyValue, scanDelaySeconds);
        }

        // The enable property: a blank value is ignored, one value disables scanning, and another
        // enables it and runs a ServiceTask at once.
        if (propertyName.equals(stringTable[2])) {
            if (StringConfigParser.isBlank(propertyValue)) {
                return;
            }

            if (propertyValue.equals(stringTable[3])) {
                setEnabled(false);
                return;
            }

            boolean wasDisabled = false;

            if (propertyValue.equals(stringTable[5])) {
                setEnabled(true);
                new ServiceTask(this, null).run();
                return;
            }

            // Any other value that differs from the last one resets the pending state and runs a
            // ServiceTask with enabled forced on, then restores the disabled state. The first such
            // value always differs, because lastPropertyValue starts as null.
            if (!propertyValue.equals(lastPropertyValue)) {
                logger2.info(stringTable[0] + propertyValue + stringTable[6] + lastPropertyValue + "");
                resetPendingScan();
                if (!enabled.get()) {
                    wasDisabled = true;
                    enabled.set(true);
                }
                new ServiceTask(this, null).run();
                if (wasDisabled) {
                    enabled.set(false);
                }
                lastPropertyValue = propertyValue;
            }
        }
    }

    /**
     * Returns the change in the counter since the last call and stores the new reading; -1 means
     * no metric service was found.
     */
    private int takeMetricDelta() {

        lookupMetricService();
        int clsScanned = -1;

        if (null != metricService) {
            int currentCounter = metricService.readCount();
            clsScanned = currentCounter - lastMetricCounter;
            lastMetricCounter = currentCounter;
        }

        return clsScanned;
    }

    /**
     * Looks up the service at most once while it keeps failing in a settled way. If the service
     * exists but its object is null, serviceLookupDone goes back to false, so the lookup is tried
     * again on the next call. A missing service or a thrown error leaves it set, so no retry
     * follows.
     */
    private MetricCounter lookupMetricService() {
        if (metricService == null && !serviceLookupDone) {

            serviceLookupDone = true;

            try {
                JmxService serv = (JmxService) JavaAgentBootExtension.getInstance().getServiceForName(stringTable[37]);
                if (serv != null) {
                    metricService = (MetricCounter) serv.getServiceObject();
                    serviceLookupDone = (metricService == null);
                }
            } catch (Throwable e) {
                logger2.error(stringTable[38], e);
            }
        }

        return metricService;
    }

    // The engine's InstrumentationRule carries no handler key, tags or skip mark: no rule is handler-based,
    // tagged or skipped, and every match becomes a per-class rule.
    private static String handlerKey(InstrumentationRule rule) {
        return null;
    }

    private static Set<String> tags(InstrumentationRule rule) {
        return null;
    }

    private static boolean isSkipped(InstrumentationRule rule) {
        return false;
    }

    public InstrumentationService getInstrumentationService() {
        return context;
    }

    // no limit is configured
    public int getReentryDepth() {
        return Integer.MAX_VALUE;
    }

    public String getState() {
        // Returns the text true only when the scanner has started and is enabled.
        return String.valueOf(started && enabled.get());
    }

    public RequestScope getCurrentRequestScope() {
        return null;
    }

    /**
     * Gives classes in this package access to private members: runScan runs one slice of a task,
     * and the others return the event sink and the logger.
     */
    static int runScan(TransactionClassScanner scanner, MonitorTask task) {
        return scanner.scanClasses(task);
    }

    static TransactionConfigStore getEventSink(TransactionClassScanner scanner) {
        return scanner.eventSink;
    }

    static Logger getLogger() {
        return logger2;
    }

    /**
     * Changes the character only when the input has exactly one character; other inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x25);
        }
        return chars;
    }

    /**
     * Transforms each character in place with a key chosen by its index modulo 5, so the caller's
     * array is changed. The result is interned, so equal results share one String instance.
     */
    private static String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x46;
                    break;
                case 1:
                    chars[i] ^= 0x48;
                    break;
                case 2:
                    chars[i] ^= 0x08;
                    break;
                case 3:
                    chars[i] ^= 0x1C;
                    break;
                default:
                    chars[i] ^= 0x25;
            }
        }
        return new String(chars).intern();
    }

    static {
        // Fills the 39-entry table once at class initialization; entries are used by index
        // throughout the class.
        String[] values = new String[39];

        values[0] = fromXorChars(toXorChars(""));
        values[1] = fromXorChars(toXorChars(""));
        values[2] = fromXorChars(toXorChars(""));
        values[3] = fromXorChars(toXorChars(""));
        values[4] = fromXorChars(toXorChars(""));
        values[5] = fromXorChars(toXorChars(""));
        values[6] = fromXorChars(toXorChars(""));
        values[7] = fromXorChars(toXorChars(""));
        values[8] = fromXorChars(toXorChars(""));
        values[9] = fromXorChars(toXorChars(""));
        values[10] = fromXorChars(toXorChars(""));
        values[11] = fromXorChars(toXorChars(""));
        values[12] = fromXorChars(toXorChars(""));
        values[13] = fromXorChars(toXorChars(""));
        values[14] = fromXorChars(toXorChars(""));
        values[15] = fromXorChars(toXorChars(""));
        values[16] = fromXorChars(toXorChars(""));
        values[17] = fromXorChars(toXorChars(""));
        values[18] = fromXorChars(toXorChars(""));
        values[19] = fromXorChars(toXorChars(""));
        values[20] = fromXorChars(toXorChars(""));
        values[21] = fromXorChars(toXorChars(""));
        values[22] = fromXorChars(toXorChars(""));
        values[23] = fromXorChars(toXorChars(""));
        values[24] = fromXorChars(toXorChars(""));
        values[25] = fromXorChars(toXorChars(""));
        values[26] = fromXorChars(toXorChars(""));
        values[27] = fromXorChars(toXorChars(""));
        values[28] = fromXorChars(toXorChars(""));
        values[29] = fromXorChars(toXorChars(""));
        values[30] = fromXorChars(toXorChars(""));
        values[31] = fromXorChars(toXorChars(""));
        values[32] = fromXorChars(toXorChars(""));
        values[33] = fromXorChars(toXorChars(""));
        values[34] = fromXorChars(toXorChars(""));
        values[35] = fromXorChars(toXorChars(""));
        values[36] = fromXorChars(toXorChars(""));
        values[37] = fromXorChars(toXorChars(""));
        values[38] = fromXorChars(toXorChars(""));
        stringTable = values;
    }
}
