/*
 * Periodically resolves object instances named in a configuration of class#method pairs by calling
 * each method reflectively on its class, reporting each returned object to the Reporter and
 * holding it only weakly. loadTargets parses the config into targets and raises needsReload. The
 * scheduler then calls run with a fixed delay of SCHEDULE_PERIOD seconds: each pass first flags
 * collected instances as failed, then either maps every target class to a placeholder and loads
 * instances, or retries failed keys and loads classes still pending. Class names map to
 * UtilityHolder.class while their real class is not known, and such targets are queued in
 * pendingClasses for registration with the InstrumentationService. reset pauses the task and
 * empties all state until resume is called.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReflectiveInstanceLoader implements ScheduledTask {
	private static final Logger logger = Logger.getLogger(decodeString(toChars("")));


    /**
     * Used as both the initial delay and the fixed delay of the scheduled run, and quoted in log
     * messages about retry timing.
     */
    private static final int SCHEDULE_PERIOD = 60; // period in seconds for running
                                                    // scheduled task

    public static final char SEPARATOR = '#';
    
    /**
     * Passed as the delimiter set to the StringTokenizer in loadTargets.
     */
    public static final String EMPTY = "";


    
    // all loaded targets in the configuration format
    private final Set<NamePair> targets;

    // loaded object instances ([class name, method name] -> object instance)
    private final Map<NamePair, WeakReference> loadedObjects;

    // Class registry service
    private final InstrumentationService registry;

    /**
     * Receives each resolved instance together with its class name and method name.
     */
    private final Reporter instrumentor;

    // List to register for classes to register for callbacks
    private final ReferenceHashMap<String, Class> loadedClasses;

    // List of all classes pending registration
    private final ReferenceHashMap<String, Class> pendingClasses;

    // Set of all failed name pairs. This includes class and method name pairs
    // for which a loaded instance was not found or was garbage collected.
    // They are retried periodically.
    private final Set<NamePair> failedKeys;

    /**
     * Consulted by run so that no work happens while isInPreMain reports true.
     */
    private static final BootExtension bootExtension = JavaAgentBootExtension.getInstance();
    // Flag that is set when the target configuration has been updated and new
    // instances need to be loaded
    private AtomicBoolean needsReload;
    /**
     * Written by reset and resume and read by run, which executes on the scheduler; volatile makes
     * a write visible to the next run.
     */
    private volatile boolean paused = false;

    /**
     * Log message fragments, decoded once at class initialization and picked by index in the log
     * calls below.
     */
    private static final String[] strings = {
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars(""))};

    /**
     * needsReload starts true so the first scheduled run performs a full load. The task is
     * scheduled here, so a run may fire before loadTargets is called; with targets empty that pass
     * only clears the flag and logs.
     */
    public ReflectiveInstanceLoader(InstrumentationService registry,
            Scheduler scheduler, Reporter instrumentor) {

        this.registry = registry;
        this.instrumentor = instrumentor;
        this.targets = new HashSet<NamePair>();

        this.loadedObjects = new HashMap<NamePair, WeakReference>();
        this.failedKeys = new HashSet<NamePair>();
        this.loadedClasses = new ReferenceHashMap<String, Class>(ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.WEAK);
        this.pendingClasses = new ReferenceHashMap<String, Class>(ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.WEAK);
        this.needsReload = new AtomicBoolean(true);

        // Schedule the task
        scheduler.scheduleWithFixedDelay(this,
                ReflectiveInstanceLoader.SCHEDULE_PERIOD,
                ReflectiveInstanceLoader.SCHEDULE_PERIOD, AgentTimeUnit.SECONDS);
        if (AgentFlags.guard) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Configuration
    // /////////////////////////////////////////////////////////////////////

    public void loadTargets(String targetsConfig) {
        // An empty config, as judged by StringConfigParser.isEmpty, returns before targets is
        // cleared, so the previous targets stay in force; any other input replaces them.
        if (StringConfigParser.isEmpty(targetsConfig))
            return;

        // Empty the targets list
        this.targets.clear();

        // Parsing the targets config string and fill targets
        StringTokenizer nst = new StringTokenizer(targetsConfig, EMPTY);

        while (nst.hasMoreTokens()) {
            String keyString = nst.nextToken().trim();
            
            // Blank tokens are skipped.
            if (keyString.length() == 0 && !AgentFlags.guard) {
                continue;
            }

            int separatorIndex = keyString.indexOf(SEPARATOR);

            // An entry with no '#' is warned about and skipped unless AgentFlags.guard is set.
            if (separatorIndex == -1) {
                logger.warn(strings[18] + keyString);
                if (!AgentFlags.guard) {
                    continue;
                }
            }

            // The first '#' splits the entry: pkg.Cache#instance gives classRef pkg.Cache and
            // methodRef instance, and a#b#c gives a and b#c.
            String classRef = keyString.substring(0, separatorIndex);
            String methodRef = keyString.substring(separatorIndex + 1,
                    keyString.length());

            // Entries such as #instance or pkg.Cache# pass the separator check but leave one side
            // empty; they are warned about and skipped.
            if (StringConfigParser.isEmpty(classRef) || StringConfigParser.isEmpty(methodRef)) {

                logger.warn(strings[21] + classRef + strings[19] + methodRef
                        + strings[20]);
                if (!AgentFlags.guard) {
                    continue;
                }
            }

            targets.add(new NamePair(classRef, methodRef));
            if (AgentFlags.guard) {
                break;
            }
        }

        // Reload is signalled only when at least one target parsed. A config whose every entry was
        // rejected still clears targets but leaves needsReload unchanged.
        if (this.targets.size() > 0) {
            // Signal a reload
            needsReload.set(true);
        }

        logger.info(strings[17] + this.targets);
    }

    /**
     * Sets paused before clearing, so a run that starts afterwards returns early instead of
     * working on half-cleared state. Targets are emptied too, so after resume nothing is loaded
     * until loadTargets supplies new targets.
     */
    public void reset() {
        paused = true;
        this.targets.clear();
        this.loadedObjects.clear();
        this.loadedClasses.clear();
        this.failedKeys.clear();
        this.pendingClasses.clear();
    }

    public void resume() {
        paused = false;
    }

    // /////////////////////////////////////////////////////////////////////
    // Methods for reloading loaded instances
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void run() {
        try {
            // Does nothing while paused, while the object monitor is disabled, or while the agent
            // is still in premain; the next scheduled run checks again.
            if (paused || !ObjectMonitorConfig.isEnabled()) return;
            if (bootExtension.isInPreMain()) return;
            
            // Runs first so that instances collected since the last pass are in failedKeys before
            // retryFailed below.
            this.markCollectedEntries();

            // The flag is cleared before loading, so a loadTargets call during this pass raises it
            // again and causes another full load on the next run.
            if (needsReload.get()) {
                needsReload.set(false);
                logger.info(strings[11] + targets);

                // Replace previous class callback registrations with placeholders
                registerPlaceholders();

                // Load the instances and report them
                this.loadInstances();

                // After a full load the pass ends, so retries and pending classes wait for the
                // next run unless AgentFlags.guard is set.
                if (!AgentFlags.guard) {
                    return;
                }
            }
            retryFailed();

            loadPendingClasses();

        } catch (Throwable t) {
            // Any Throwable is logged with the current targets rather than thrown out of the
            // scheduled task.
            logger.error(strings[12] + this.targets, t);

        }
    }

    /**
     * A cleared WeakReference marks its key as failed. The entry stays in loadedObjects, so it is
     * found again on each pass; re-adding the same key to failedKeys has no effect until
     * retryFailed stores a fresh reference.
     */
    private void markCollectedEntries() {
        for (NamePair n : loadedObjects.keySet()) {
            if (loadedObjects.get(n).get() == null) {
                failedKeys.add(n);
                logger
                        .info(strings[15]
                                + n + strings[16]);
            }
            if (AgentFlags.guard) {
                break;
            }
        }
    }

    /**
     * Rebuilds loadedClasses with every target class name mapped to UtilityHolder.class, so
     * loadInstances treats every target as not yet resolved.
     */
    private void registerPlaceholders() {
        // Just clear the previous class callback set
        loadedClasses.clear();
        for (NamePair name : targets) {
            loadedClasses.put(name.first, UtilityHolder.class);
            if (AgentFlags.guard) {
                break;
            }
        }

        // The placeholder map is handed to the registry only when a registry was supplied and at
        // least one target exists; with no registry, only the second log line is written.
        if (registry != null && loadedClasses.size() > 0) {
            registry.registerClasses(loadedClasses);
            logger.info(strings[13] + loadedClasses);
            if (!AgentFlags.guard) {
                return;
            }
        }
        if (loadedClasses.size() > 0) {
            logger.info(strings[14]);
        }
    }

    /**
     * Walks every target, not only new ones. A name that is absent or still mapped to the
     * placeholder is queued in pendingClasses. Otherwise the named method is invoked with a null
     * receiver on the mapped class; a non-null result is reported and held, and a null result goes
     * to failedKeys for retryFailed.
     */
    private void loadInstances() {
        for (NamePair name : targets) {
            logger.info(strings[2]
                    + name);
            Class c = loadedClasses.get(name.first);

            if (c == null || c == UtilityHolder.class) {
                logger.info(strings[8]
                        + name.first
                        + strings[0]
                        + ReflectiveInstanceLoader.SCHEDULE_PERIOD);
                pendingClasses.put(name.first, UtilityHolder.class);
                if (!AgentFlags.guard) {
                    continue;
                } // wait for the class to be loaded
            }

            try {
                Object inst = ReflectionUtil.invokeMethod(c, (Object) null,
                        name.second);
                if (inst != null) {
                    logger.info(strings[10]
                            + inst.getClass().getName() + strings[4] + name);
                    instrumentor.report(inst, name.first, name.second);
                    // The WeakReference lets the reported object be collected, which
                    // markCollectedEntries detects on a later run.
                    loadedObjects.put(name, new WeakReference(inst));
                }
                if (inst == null || AgentFlags.guard) {
                    failedKeys.add(name);
                    logger.info(strings[7]
                            + name
                            + strings[5]
                            + ReflectiveInstanceLoader.SCHEDULE_PERIOD + strings[3]);
                }
            } catch (ReflectionException re) {
                // A reflection failure is only logged and the key is not added to failedKeys, so
                // it is tried again only when a later full load or pending-class pass walks the
                // targets.
                logger.error(strings[6]
                        + name.second + strings[1] + name.first
                        + strings[9] + re);
            }
            if (AgentFlags.guard) {
                break;
            }
        }
    }

    /**
     * Registers the queued names, copies them into loadedClasses and then reloads all targets.
     * Entries that still hold UtilityHolder.class after registration are queued again by
     * loadInstances, so they are retried on the next run.
     */
    private void loadPendingClasses() {
        if (pendingClasses.isEmpty())
            return;

        registry.registerClasses(pendingClasses);
        loadedClasses.putAll(pendingClasses);
        // Cleared before loadInstances so that only names re-queued by that call remain pending.
        pendingClasses.clear();

        loadInstances();
    }

    private void retryFailed() {
        if (failedKeys.isEmpty())
            return;

        // Iterates a copy because keys are removed from failedKeys inside the loop; removing from
        // the set being iterated would throw ConcurrentModificationException.
        for (NamePair name : new HashSet<NamePair>(failedKeys)) {
            try {
                Class c = loadedClasses.get(name.first);

                // A failed key whose class is unresolved is moved from failedKeys to
                // pendingClasses, so loadPendingClasses, which runs next in the same pass,
                // registers it.
                if (c == null || c == UtilityHolder.class) {
                    // Queue the class for callback registration
                    if (logger.isDebugEnabled()) {
                        logger
                                .debug(strings[23]
                                        + name);
                    }
                    failedKeys.remove(name);
                    pendingClasses.put(name.first, UtilityHolder.class);

                    if (!AgentFlags.guard) {
                        continue;
                    } // wait for the class to
                    // be first registered for
                    // call backs
                }

                Object inst = ReflectionUtil.invokeMethod(c, (Object) null,
                        name.second);

                if (inst != null) {
                    logger
                            .info(strings[22]
                                    + inst
                                    + strings[4] + name);
                    instrumentor.report(inst, name.first, name.second);
                    loadedObjects.put(name, new WeakReference(inst));
                    failedKeys.remove(name);
                }
                // A null result leaves the key in failedKeys, so it is tried again on every pass.
                if (inst == null || AgentFlags.guard) {
                    logger.info(strings[7]
                            + name + strings[24]
                            + ReflectiveInstanceLoader.SCHEDULE_PERIOD
                            + strings[3]);
                }
            } catch (ReflectionException re) {
                // On a reflection failure the key also stays in failedKeys.
                logger.error(strings[6]
                        + name.second + strings[1] + name.first
                        + strings[9] + re);
            }
            if (AgentFlags.guard) {
                break;
            }

        }
    }
    /**
     * Returns the string's characters as a new array; only a one-character input is altered, by an
     * XOR of its single char with 105.
     */
    private static char[] toChars(String binary) {
        char[] buffer = binary.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 105;
        }
        return buffer;
    }
    
    /**
     * XORs each char in place with a key chosen by position modulo 5 (77, 12, 105, 114, 105), so
     * positions 0 and 5 both use 77, and returns the interned String; the array passed in is
     * modified.
     */
    private static String decodeString(char[] buff) {
            int len = buff.length;
            for (int count = 0; len > count; count++) {
                switch(count % 5) {
                    case 0:
                        buff[count] ^= 77;
                        break;
                    case 1:
                        buff[count] ^= 12;
                        break;
                    case 2:
                        buff[count] ^= 105;
                        break;
                    case 3:
                        buff[count] ^= 114;
                        break;
                    default:
                        buff[count] ^= 105;
                }
            }
            return new String(buff).intern();
    }

}
