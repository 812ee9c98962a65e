/*
 * Runs class-file transformations for an agent, either inline on the loading thread or on a shared
 * executor that the loading thread waits on with a timeout. transform picks the path: classes with
 * a null loader, and any class loaded before bypassUntil, go to the executor when it is enabled
 * and active, and the rest run inline. When the executor path is saturated, times out or is
 * skipped, the class bytes are handed to the context's event handler, with a per-class count
 * capping those hand-offs. setEnabled shuts the executor down only after pendingCount drains,
 * waiting on this object's monitor until releaseExecutor notifies it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.AsyncLogger;
import com.fenvetra.ee.agent.util.BoundedMap2;
import com.fenvetra.ee.agent.util.Counter;
import com.fenvetra.ee.agent.util.Log4jLoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.SystemInfo;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.javaspecific.JavaSpecificCounter;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CallCounter;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.SchedulerService;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class BciTransformationService
        implements ServicePropertyListener
{
    private static final Logger logger;
    private static final LoggerAdapter logAdapter;

    /**
     * Writes to the log4j logger until init points it at the agent logger through setTarget.
     */
    private final AsyncLogger scopedLogger;

    private final InstrumentationService context;
    /**
     * Wall-clock deadline in milliseconds, set by extendBypass; until it passes, classes with a
     * non-null loader also take the executor path.
     */
    private volatile long bypassUntil;
    /**
     * Running total of milliseconds spent in transform, counted for every call whatever its
     * outcome.
     */
    private volatile long elapsedTime;
    /**
     * Incremented once per task submitted to the executor and handed to each TransformTask;
     * transform compares it with maxPending to decide whether the executor is saturated.
     */
    private final CallCounter callCounter = new JavaSpecificCounter();

    /**
     * Delay before the TimeoutTask fires after an executor starts; zero or less schedules no
     * TimeoutTask.
     */
    private volatile int stuckTimeoutSeconds = 120;
    private volatile int bypassSeconds = 15;
    /**
     * Read only when an executor starts, so a change takes effect at the next start.
     */
    private volatile int poolSize = 5;
    private volatile int maxPending = 25;
    /**
     * Per-class count of hand-offs to the event handler, created lazily and bounded to 500
     * entries; an entry is removed once a transformation of that class completes.
     */
    private volatile ConcurrentHashMap<String, Counter> transformCounts;
    private volatile boolean enabled;
    /**
     * How long the loading thread waits for an executor task before giving up on the class.
     */
    private volatile long timeoutMillis = 5000L;
    private AgentStatistics stats;
    /**
     * Read once from the boot extension; it enables the extra skip rule for bootstrap classes in
     * transform.
     */
    private final boolean deadlockProne;
    /**
     * Number of transform calls currently holding the executor, guarded by this object's monitor;
     * it is reset to zero whenever a new executor starts.
     */
    private volatile int pendingCount;
    private volatile SchedulerService executor;
    private volatile ScheduledHandle scheduledTimeout;
    /**
     * Taken from a system property in applyConfig; when true, isActive stays true even while the
     * context is paused.
     */
    private volatile boolean alwaysActive;
    private Set<String> excludedClasses;
    private final Scheduler scheduler;
    private AgentConfiguration configStore;
    /**
     * True when ClassLoaders reports this object as a bootstrap object; it blocks both the
     * executor path and enable changes.
     */
    private final boolean excludedFromTransform;
    private final BootExtension bootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Table built once at class initialisation; its entries serve as property names and log format
     * strings, and entries 0 to 5 are the six property names registered in init.
     */
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static
    {
        // The logger name also comes from the string table.
        logger = Logger.getLogger(decode(toChars("")));
        logAdapter = new Log4jLoggerAdapter(logger);
    }

    BciTransformationService(InstrumentationService context)
    {
        this(context, null);
    }

    /**
     * With no scheduler passed, one is obtained from ConfigurationHolder; it is used only to
     * schedule the TimeoutTask.
     */
    BciTransformationService(InstrumentationService context, Scheduler scheduler)
    {
        this.context = context;
        this.excludedFromTransform = ClassLoaders.isBootstrapObject(this);
        if (scheduler == null) {
            Scheduler resolved = ConfigurationHolder.getServiceComponent();
            if (AgentFlags.controlFlag != 0) {
                resolved = scheduler;
            }
            this.scheduler = resolved;
        } else {
            this.scheduler = scheduler;
        }

        this.deadlockProne = this.bootExtension.isDeadlockProneJVM();
        this.scopedLogger = new AsyncLogger(logger);
    }

    /**
     * Called after construction: if the service is already enabled and active, it starts the
     * executor at once and opens a bypass window of bypassSeconds from now.
     */
    void init(AgentLogger3 agentLogger, InstrumentationContext instrumentationContext)
    {
        this.scopedLogger.setTarget(agentLogger);
        if (this.enabled && this.isActive()) {
            this.startExecutor();
            new TransformTask();
            this.extendBypass();
        }

        String[] options = new String[]{strings[5], strings[4], strings[2], strings[0], strings[3], strings[1]};
        // Registers for changes to the six settings; the callbacks arrive in
        // servicePropertyChanged.
        instrumentationContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[26], options, this);
    }

    /**
     * Missing properties fall back to the defaults 5000 ms, enabled true, pool 5, stuck timeout
     * 120 s, bypass 15 s and max pending 25. setEnabled runs last, after every other value is
     * stored.
     */
    void applyConfig(ConfigData configData)
    {
        this.setTimeoutMillis(StringConfigParser.parseLong(configData.getProperties().get(strings[3]), 5000L));
        boolean newEnabled = StringConfigParser.parseBoolean(configData.getProperties().get(strings[5]), true);
        this.setPoolSize(StringConfigParser.parseInt(configData.getProperties().get(strings[4]), 5));
        this.setStuckTimeoutSeconds(StringConfigParser.parseInt(configData.getProperties().get(strings[2]), 120));
        this.setBypassSeconds(StringConfigParser.parseInt(configData.getProperties().get(strings[0]), 15));
        this.setMaxPending(StringConfigParser.parseInt(configData.getProperties().get(strings[1]), 25));
        this.setAlwaysActive(StringConfigParser.parseBoolean(SystemInfo.getSystemProperty(strings[6]), false));
        this.setEnabled(newEnabled);
    }

    /**
     * Dispatches on the property name; because each parser falls back to the current field, an
     * unparseable value leaves that setting unchanged.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue)
    {
        int flag = AgentFlags.controlFlag;
        logger.info(strings[20] + propertyName + strings[19] + newValue);
        if (propertyName.equals(strings[5])) {
            this.applyEnabledProperty(newValue);
            if (flag == 0) {
                return;
            }
        }

        if (propertyName.equals(strings[4])) {
            this.applyPoolSizeProperty(newValue);
            if (flag == 0) {
                return;
            }
        }

        if (propertyName.equals(strings[1])) {
            this.applyMaxPendingProperty(newValue);
            if (flag == 0) {
                return;
            }
        }

        if (propertyName.equals(strings[3])) {
            this.applyTimeoutProperty(newValue);
            if (flag == 0) {
                return;
            }
        }

        if (propertyName.equals(strings[2])) {
            this.applyStuckTimeoutProperty(newValue);
            if (flag == 0) {
                return;
            }
        }

        if (propertyName.equals(strings[0])) {
            this.applyBypassProperty(newValue);
        }
    }

    /**
     * Returns the transformed bytes, or null when nothing was produced, the class was handed off,
     * or an error occurred; every Throwable is caught and logged, never propagated.
     */
    byte[] transform(BciTransformer transformer, ClassLoader loader, String className, Class<?> clazz, byte[] classBytes)
    {
        int flag = AgentFlags.controlFlag;
        byte[] result = null;
        long start = System.currentTimeMillis();

        try {
            if (this.stats == null) {
                this.fetchStats();
            }

            if (this.transformCounts == null) {
                this.initTransformCounts();
            }

            SchedulerService execToUse = null;
            // Bootstrap classes and classes loaded during the bypass window are transformed on the executor
            if (loader == null || System.currentTimeMillis() < this.bypassUntil) {
                execToUse = this.acquireExecutor();
            }

            // Saturation check: with the default maxPending of 25, once 25 submitted tasks are
            // counted the class is not transformed now, the call counts as a timed-out
            // transformation and the bytes are handed off.
            if (execToUse != null && this.callCounter.getCount() >= this.maxPending) {
                this.releaseExecutor(execToUse);
                String message = String.format(strings[21], className, this.maxPending);
                if (this.stats != null) {
                    this.stats.incrementNumTimedOutTransformations(1);
                }

                this.scopedLogger.warn(message);
                this.passThroughClass(className, classBytes, loader);
                return null;
            }

            // On a deadlock-prone JVM after startup, a bootstrap-loaded class with no Class object
            // yet skips the executor whenever the context is available.
            if (this.deadlockProne && !this.bootExtension.isRunningAtJVMInit() && execToUse != null && loader == null && clazz == null && this.context.isAvailable()) {
                this.releaseExecutor(execToUse);
                this.passThroughClass(className, classBytes, loader);
                return null;
            }

            if (execToUse != null) {
                try {
                    result = this.transformWithExecutor(transformer, loader, className, clazz, classBytes, execToUse);
                    if (result != null && this.stats != null) {
                        this.stats.incrementBackgroundTransformationTime(System.currentTimeMillis() - start);
                    }
                } finally {
                    // Released in finally so pendingCount drops even when the task path throws;
                    // otherwise setEnabled(false) would wait forever.
                    this.releaseExecutor(execToUse);
                }
            } else {
                result = transformer.transform(loader, className, clazz, classBytes);
                // The per-class hand-off count is cleared after any inline run, whether or not
                // bytes came back.
                this.transformCounts.remove(className);
            }
        } catch (Throwable throwable) {
            String message = String.format(strings[22], throwable, className);
            if (throwable instanceof ThreadStackException) {
                logger.warn(message, throwable);
                ((ThreadStackException) throwable).logError(logger);
                if (flag != 0) {
                    logger.error(message, throwable);
                }
            } else {
                logger.error(message, throwable);
            }
        }

        // Elapsed time goes to transformation time when bytes were produced and to
        // non-transformation time otherwise.
        long elapsed = System.currentTimeMillis() - start;
        this.elapsedTime += elapsed;
        if (this.stats != null) {
            if (result != null) {
                this.stats.incrementTransformationTime(elapsed);
                if (flag == 0) {
                    return result;
                }
            }

            this.stats.incrementNonTransformationTime(elapsed);
        }

        return result;
    }

    /**
     * Submits the task with zero delay, then blocks on a one-count latch passed to the task. If
     * the latch opens within timeoutMillis, the task's result is returned; otherwise the
     * transformer is told the class loaded, the timeout is counted, the bytes are handed off and
     * null is returned.
     */
    private byte[] transformWithExecutor(BciTransformer transformer, ClassLoader loader, String className, Class<?> clazz, byte[] classBytes, SchedulerService executor)
            throws InterruptedException
    {
        byte[] result = null;
        CountDownLatch countDownLatch = new CountDownLatch(1);
        this.callCounter.increment();
        TransformTask task = new TransformTask(transformer, loader, className, clazz, classBytes, countDownLatch, logger, this.context.getKernelService(), this.callCounter, this);
        if (logger.isTraceEnabled()) {
            logger.trace(String.format(strings[7], task));
        }

        executor.execute(task, 0L, AgentTimeUnit.MILLISECONDS);
        if (countDownLatch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
            result = task.getResult();
            this.transformCounts.remove(className);
            if (logger.isTraceEnabled()) {
                logger.trace(String.format(strings[11], task, result == null ? strings[9] : strings[8]));
            }
        } else {
            // The timeout is reported in whole seconds, so the default 5000 ms shows as 5.
            this.scopedLogger.warn(String.format(strings[10], className, task, this.timeoutMillis / 1000L));
            transformer.onClassLoaded(className, loader, clazz);
            if (this.stats != null) {
                this.stats.incrementNumTimedOutTransformations(1);
            }

            this.passThroughClass(className, classBytes, loader);
        }

        return result;
    }

    /**
     * Does nothing when the context is unavailable. The name is converted from slash form to
     * dotted form before it is added to the event handler.
     */
    private void passThroughClass(String className, byte[] classBytes, ClassLoader loader)
    {
        if (this.context.isAvailable()) {
            if (!this.shouldBypass(className)) {
                this.context.getEventHandler().add(className.replace('/', '.'), classBytes, loader);
                this.scopedLogger.info(String.format(strings[23], className));
                if (AgentFlags.controlFlag == 0) {
                    return;
                }
            }

            this.scopedLogger.warn(String.format(strings[24], className));
        }
    }

    /**
     * putIfAbsent resolves a race between threads creating a counter, so all of them increment one
     * shared counter. Example: the first five calls for a class give counts 1 to 5 and return
     * false, and the sixth gives 6 and returns true, so only a warning is logged from then on.
     */
    private boolean shouldBypass(String className)
    {
        Counter counter = this.transformCounts.get(className);
        if (counter == null) {
            counter = new Counter(0);
            Counter previous = this.transformCounts.putIfAbsent(className, counter);
            if (previous != null) {
                counter = previous;
            }
        }

        return counter.incrementAndGet() > 5;
    }

    /**
     * Returns null when the executor path is not allowed. The enabled flag is checked again under
     * the lock because setEnabled may disable the service in between. Each non-null result adds
     * one to pendingCount and must be matched by exactly one releaseExecutor.
     */
    private SchedulerService acquireExecutor()
    {
        SchedulerService exec = null;
        if (!this.bootExtension.isRunningAtJVMInit() && this.enabled && this.isActive() && !this.excludedFromTransform) {
            synchronized (this) {
                if (this.enabled) {
                    this.startExecutor();
                    ++this.pendingCount;
                    exec = this.executor;
                }
            }
        }

        return exec;
    }

    /**
     * Creates the executor only when none exists, so repeated calls return the same instance.
     * configStore is fetched once here and is later used by setEnabled to shut down.
     */
    synchronized SchedulerService startExecutor()
    {
        if (this.executor == null) {
            if (this.configStore == null) {
                this.configStore = ConfigurationHolder.getDelegate();
            }

            // The current poolSize is passed here, which is why pool changes apply only to the
            // next executor.
            ConfigurationHolder.resetLogLimit(this.poolSize, logAdapter);
            this.executor = ConfigurationHolder.getExecutorComponent();
            if (this.stuckTimeoutSeconds > 0) {
                this.scheduleTimeout();
            }

            this.pendingCount = 0;
            if (this.scopedLogger.isDebugEnabled()) {
                this.scopedLogger.debug(String.format(strings[18], this.executor, this.poolSize));
            }
        }

        return this.executor;
    }

    /**
     * A release for an executor that is no longer current is ignored, so a stale release cannot
     * lower the count of a newer executor. Reaching zero wakes setEnabled, which waits on this
     * monitor.
     */
    private synchronized void releaseExecutor(SchedulerService executor)
    {
        if (this.executor == executor) {
            --this.pendingCount;
            if (this.pendingCount == 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[25]);
                }

                this.notify();
            }
        }
    }

    private synchronized void scheduleTimeout()
    {
        this.scheduledTimeout = this.scheduler.schedule(new TimeoutTask(this), this.stuckTimeoutSeconds, AgentTimeUnit.SECONDS);
    }

    /**
     * Acts only when the value changes, the service is active and the object is not excluded.
     * Enabling just sets the flag and leaves the executor to start lazily on the next acquire.
     * Disabling waits, with the lock released by wait, until pendingCount reaches zero, then shuts
     * down, clears the executor and cancels the timeout without interrupting it. The resulting
     * state is logged in every case.
     */
    synchronized void setEnabled(boolean newEnabled)
    {
        int flag = AgentFlags.controlFlag;
        if (this.enabled != newEnabled && this.isActive() && !this.excludedFromTransform) {
            this.enabled = newEnabled;
            if (!this.enabled) {
                try {
                    if (this.executor != null) {
                        // Wait until all in-flight transformations have released the executor
                        while (this.pendingCount > 0) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format(strings[12], this.pendingCount));
                            }

                            this.wait();
                            if (flag != 0) {
                                break;
                            }
                        }

                        this.configStore.shutdown();
                        this.executor = null;
                        if (this.scheduledTimeout != null) {
                            this.scheduledTimeout.cancel(false);
                            this.scheduledTimeout = null;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[16]);
                        }
                    }
                } catch (InterruptedException interruptedException) {
                    // If interrupted, enabled is already false but the executor and the scheduled
                    // timeout stay in place.
                    String msg = String.format(strings[15], interruptedException);
                    this.scopedLogger.error(msg, interruptedException);
                }
            }
        }

        AsyncLogger log = this.scopedLogger;
        String msg1 = strings[17];
        String msgParts = this.enabled && this.isActive() ? strings[14] : strings[13];
        String msg = String.format(msg1, msgParts);
        log.info(msg);
    }

    boolean isActive() {
        return this.alwaysActive || !this.context.isPaused();
    }

    /**
     * Names are stored in slash form so dotted and slashed queries match the same entry.
     */
    void addExcludedClass(String className) {
        if (this.excludedClasses == null) {
            this.excludedClasses = new HashSet<>();
        }

        this.excludedClasses.add(className.replace('.', '/'));
    }

    boolean removeExclusion(String className) {
        return this.excludedClasses != null && this.excludedClasses.remove(className.replace('.', '/'));
    }

    long getElapsedTime() {
        return this.elapsedTime;
    }

    boolean isExcludedClass(String classNameToCheck) {
        boolean isExcluded = false;
        if (this.excludedClasses != null) {
            isExcluded = this.excludedClasses.contains(classNameToCheck.replace('.', '/'));
        }

        return isExcluded;
    }

    void extendBypass() {
        // Multiplying by a long avoids int overflow; with the default of 15 seconds, the deadline
        // is the current time plus 15000 ms.
        this.bypassUntil = System.currentTimeMillis() + this.bypassSeconds * 1000L;
    }

    void setMaxPending(int newMaxPending) {
        this.maxPending = newMaxPending;
    }

    void setBypassSeconds(int newBypassSeconds) {
        this.bypassSeconds = newBypassSeconds;
    }

    void setStuckTimeoutSeconds(int newStuckTimeoutSeconds) {
        this.stuckTimeoutSeconds = newStuckTimeoutSeconds;
    }

    void setPoolSize(int newPoolSize) {
        this.poolSize = newPoolSize;
    }

    void setTimeoutMillis(long newTimeoutMillis) {
        this.timeoutMillis = newTimeoutMillis;
    }

    void applyPoolSizeProperty(String newPoolSize) {
        // This and the parsers below fall back to the current value, so bad input changes nothing.
        this.poolSize = StringConfigParser.parseInt(newPoolSize, this.poolSize);
    }

    void applyMaxPendingProperty(String newMaxPending) {
        this.maxPending = StringConfigParser.parseInt(newMaxPending, this.maxPending);
    }

    void applyStuckTimeoutProperty(String newStuckTimeout) {
        this.stuckTimeoutSeconds = StringConfigParser.parseInt(newStuckTimeout, this.stuckTimeoutSeconds);
    }

    void applyTimeoutProperty(String newTimeout) {
        this.timeoutMillis = StringConfigParser.parseLong(newTimeout, this.timeoutMillis);
    }

    void applyBypassProperty(String newBypassSeconds) {
        this.bypassSeconds = StringConfigParser.parseInt(newBypassSeconds, this.bypassSeconds);
    }

    long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    void setAlwaysActive(boolean isAlwaysActive) {
        this.alwaysActive = isAlwaysActive;
    }

    void applyEnabledProperty(String newEnabled) {
        this.setEnabled(StringConfigParser.parseBoolean(newEnabled, this.enabled));
    }

    private AgentStatistics fetchStats() {
        this.stats = this.context.getStatistics();
        return this.stats;
    }

    /**
     * Double-checked: the volatile field is tested again under the lock so that only one map is
     * ever created.
     */
    private synchronized void initTransformCounts() {
        if (this.transformCounts == null) {
            this.transformCounts = new BoundedMap2<>(500, BoundedMapFactory.DEFAULT);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR pass before decode runs.
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // Decodes an entry of the scrambled string table
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5, so the five keys repeat in
        // a cycle; interning lets equal entries share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
