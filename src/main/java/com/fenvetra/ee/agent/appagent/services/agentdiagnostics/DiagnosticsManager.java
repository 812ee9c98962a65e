/*
 * Keeps a bounded record of live objects seen at instrumentation points, in three maps:
 * createdObjects fed by trackCreated, registeredObjects fed by trackRegistered through the class
 * filter, and namedObjects fed by report(). The constructor sets up the rule registries, the
 * named-target loader, the memory manager and its calculator from configuration, and registers for
 * property changes. initialize() must run afterwards to schedule the flush and optional sampling
 * tasks and to configure both rule registries. The shared trackedCount caps all three maps
 * together at MAX_TRACKED_OBJECTS; it drops when a map is reset and is rewritten every 60 seconds
 * by CountUpdateTask. servicePropertyChanged sends each changed key to the matching reset or
 * setter.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.util.ClassRuleRegistry;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.MethodRuleRegistry;
import com.fenvetra.ee.agent.util.ReflectiveInstanceLoader;
import com.fenvetra.ee.agent.util.Reporter;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.MemoryEventLogger;
import com.fenvetra.ee.util.memory.MemoryManager;
import com.fenvetra.ee.util.memory.MemoryStatusListener;
import com.fenvetra.ee.util.memory.MemoryThresholdListener;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Agent diagnostic service to trace instrumentation points to identify memory issues.
 */
public class DiagnosticsManager implements ServicePropertyListener, Reporter {
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Combined cap across createdObjects, registeredObjects and namedObjects; once trackedCount
     * reaches it, the track and report methods store nothing new.
     */
    private static final int MAX_TRACKED_OBJECTS = 25;
    /**
     * Fallback passed to StringConfigParser.parseInt for the sample count, both at scheduling time
     * and on a config change.
     */
    private static final int DEFAULT_COUNT = 10;

    /**
     * Running total across the three maps: raised by one per insertion, lowered by a map's size
     * when that map is reset, and overwritten with the sum of the three sizes by CountUpdateTask.
     */
    private static AtomicInteger trackedCount = new AtomicInteger(0);

    /**
     * Static so that the static trackCreated can reach it; built with the identity-comparison
     * option, with each tracked object mapped to its wrapped simple class name.
     */
    private static Map<Object, String> createdObjects = new ReferenceHashMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    private static Map<Object, String> registeredObjects = new ReferenceHashMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * Per instance, unlike the other two maps, so CountUpdateTask reaches it through
     * getNamedObjects(owner), and this instance's map is handed to the flush task.
     */
    private Map<Object, String> namedObjects = new ReferenceHashMap<Object, String>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * Exact class names that a registered return value must have; when the set is empty, every
     * class is accepted.
     */
    private static Set<String> classFilter = new HashSet<String>();
    /**
     * Entries are built with wrapKey, the same form as the values stored in the three maps, and
     * the set is handed to the flush task.
     */
    private static Set<String> nameFilter = new HashSet<String>();

    private AgentContext kernel;
    private Map<String, String> config;

    /**
     * Applies class rules with InvokedObjectWarnInterceptor; reportCreated reconfigures it.
     */
    private ClassRuleRegistry createdReporter;
    /**
     * Applies method rules with ReturnValueWarnInterceptor; reportRegistered reconfigures it.
     */
    private MethodRuleRegistry registeredReporter;
    /**
     * Loads named targets and receives this manager as its Reporter.
     */
    private ReflectiveInstanceLoader namedReporter;

    private MemoryMetricReporter flushTask;
    private CacheStatsCollector samplingTask;

    /**
     * Starts from CacheStatsCollector.enabled and is rewritten when the sampling key changes.
     */
    private volatile boolean samplingEnabled = CacheStatsCollector.enabled;
    /**
     * Stays null until scheduleSampling first runs; it is kept so that sampling can be cancelled
     * when it is switched off.
     */
    private ScheduledHandle samplingFuture;

    private MemoryManager memoryManager;
    private MemoryCalculator memoryCalculator;

    public DiagnosticsManager(AgentContext kernel, Map<String, String> config) {
        this.kernel = kernel;
        this.config = config;

        // Both rule registries and the loader share the one instrumentation service taken from the
        // kernel.
        InstrumentationService bciEngine = (InstrumentationService) kernel.getService(InstrumentationService.class);
        this.createdReporter = new ClassRuleRegistry(bciEngine, InvokedObjectWarnInterceptor.class);
        this.registeredReporter = new MethodRuleRegistry(bciEngine, ReturnValueWarnInterceptor.class);
        this.namedReporter = new ReflectiveInstanceLoader(bciEngine, kernel.getScheduler(), this);

        // load the named objects
        namedReporter.loadTargets(config.get(stringTable[20]));

        // One adapter serves both the event logger, which writes under the agent logs directory,
        // and the memory manager.
        LoggerAdapter loggerAdapter = new LoggerAdapter(Logger.getLogger(stringTable[29]));
        MemoryEventLogger eventLogger = new MemoryEventLogger(loggerAdapter, kernel.getAgentConfig().getLogsDir());
        // The kernel is cast to InstrumentationContext, so a kernel that does not implement it
        // makes construction fail with ClassCastException.
        this.memoryManager = new MemoryManager(((InstrumentationContext) kernel).getInstrumentation(),
                loggerAdapter, MemoryCalculatorFactory.CalculatorType.ADVANCED);
        // Cached once; the threshold, error count, pause and fail settings are later applied to
        // this instance.
        this.memoryCalculator = memoryManager.getCalculator();

        // use configuration to set initial state
        DiagnosticsState.setStopping(Boolean.parseBoolean(config.get(stringTable[13])));
        // A blank or unknown type name leaves the calculator type as it is; the threshold and
        // error count fall back to 500000 when their settings are missing.
        updateMemoryCalculatorType(config.get(stringTable[10]));
        setThresholdFromConfig(config.get(stringTable[23]));
        setErrorCountFromConfig(config.get(stringTable[21]));
        // The event logger is cast to both listener interfaces, so it must implement both or
        // construction throws ClassCastException.
        memoryCalculator.addThresholdListener((MemoryThresholdListener) eventLogger);
        memoryCalculator.addStatusListener((MemoryStatusListener) eventLogger);

        // Must follow the field initializers above, since it receives the maps, the name filter
        // and the memory manager.
        this.flushTask = new MemoryMetricReporter(kernel, createdObjects, registeredObjects, namedObjects,
                nameFilter, memoryManager);
        this.samplingTask = new CacheStatsCollector();
        updateClassFilter(config.get(stringTable[12]));

        // Keys whose changes reach servicePropertyChanged, registered under stringTable[30]; every
        // key that servicePropertyChanged tests appears here.
        String[] props = {
                stringTable[13],
                stringTable[1],
                stringTable[23],
                stringTable[21],
                stringTable[11],
                stringTable[20],
                stringTable[12],
                stringTable[14],
                stringTable[15],
                stringTable[22],
                stringTable[9],
                stringTable[10],
                stringTable[17]
        };

        kernel.getAgentConfig().getConfigManager().registerConfigPropertyChangeListener(stringTable[30],
                props, this);

        // periodically recompute the number of tracked objects
        kernel.getScheduler().scheduleTask(new CountUpdateTask(this), 60, 60, AgentTimeUnit.SECONDS);
    }

    /**
     * Must be called after construction. scheduleFlush keeps no handle, so a second call adds a
     * second flush schedule, while the samplingFuture check prevents a second sampling schedule.
     */
    public void initialize() {
        scheduleFlush();
        if(samplingEnabled && samplingFuture == null) {
            scheduleSampling();
        }
        // Both registries are configured from configuration only here, and each call also empties
        // its map.
        reportRegistered(config.get(stringTable[11]));
        reportCreated(config.get(stringTable[14]));
        updateNameFilter(config.get(stringTable[22]));

        LOG.info(stringTable[27] + DiagnosticsState.getStopping() +
                stringTable[28] + DiagnosticsState.getSampleCount() + "");
    }

    /**
     * Collects tokens into a shadow set first and then replaces the filter's contents; tokens that
     * trim to empty are dropped.
     */
    private void updateClassFilter(String classList) {
        Set<String> shadow = new HashSet<String>();

        if(!StringConfigParser.isNullOrEmpty(classList)) {
            StringTokenizer st = new StringTokenizer(classList, "");
            while(st.hasMoreTokens()) {
                String token = st.nextToken().trim();

                if(!StringConfigParser.isNullOrEmpty(token)) {
                    shadow.add(token);
                }
            }
        }

        // Entries admitted under the old filter are dropped along with it, so registeredObjects
        // holds only objects checked against the current filter.
        classFilter.clear();
        classFilter.addAll(shadow);
        // clear the registered objects
        registeredObjects.clear();

        LOG.info(stringTable[2] + classFilter + stringTable[3]);
    }

    /**
     * Follows the same shadow-set pattern as updateClassFilter, but each token is wrapped with
     * wrapKey, and no tracked map is cleared.
     */
    private void updateNameFilter(String nameList) {
        Set<String> shadow = new HashSet<String>();

        if(!StringConfigParser.isNullOrEmpty(nameList)) {
            StringTokenizer st = new StringTokenizer(nameList, "");
            while(st.hasMoreTokens()) {
                String token = st.nextToken().trim();

                if(!StringConfigParser.isNullOrEmpty(token)) {
                    shadow.add(wrapKey(token));
                }
            }
        }

        nameFilter.clear();
        nameFilter.addAll(shadow);

        LOG.info(stringTable[26] + nameFilter);
    }

    /**
     * Configures the reporter for created objects and resets the created objects tracked so far.
     */
    private void reportCreated(String className) {
        try {
            LOG.info(stringTable[25] + className + "");
            // The count drops by the number of entries removed: with 25 tracked, of which 7 are
            // created entries, it falls to 18, leaving room for seven new objects.
            if(createdObjects.size() > 0) {
                LOG.info(stringTable[24] + createdObjects);

                trackedCount.getAndAdd(createdObjects.size() * -1);
                createdObjects.clear();
            }

            // The registry is configured after the reset. Any exception, from the reset or from
            // configure, is logged as a warning and not rethrown, so a bad value does not escape
            // the config listener.
            createdReporter.configure(className);
        } catch (Exception ex) {
            LOG.warn(stringTable[6], ex);
        }
    }

    public static void trackCreated(Object source) {
        // An object already present is skipped; this works because wrapKey always returns a
        // string, so stored values are never null. With 24 tracked, one more object is stored and
        // the count reaches 25; after that, new objects are ignored until a reset or recount
        // lowers the count.
        if(createdObjects.get(source) == null &&
                trackedCount.get() < MAX_TRACKED_OBJECTS) {

            LOG.info(stringTable[0] + source.getClass().getName() + "" +
                    System.identityHashCode(source) + "");

            createdObjects.put(source, wrapKey(source.getClass().getSimpleName()));
            trackedCount.incrementAndGet();
        }
    }

    /**
     * Configures the reporter for registered objects and resets the registered objects tracked so far.
     */
    private void reportRegistered(String methodName) {
        try {
            LOG.info(stringTable[4] + methodName + "");
            // Unlike reportCreated, configure runs before the reset, so if it throws,
            // registeredObjects and the count stay as they were. The reset here runs even when the
            // map is empty.
            registeredReporter.configure(methodName);

            LOG.info(stringTable[5] + registeredObjects);
            trackedCount.getAndAdd(registeredObjects.size() * -1);
            registeredObjects.clear();
        } catch (Exception ex) {
            LOG.warn(stringTable[6], ex);
        }
    }

    public static void trackRegistered(Object result) {
        // The filter compares getClass().getName() exactly, so a subclass of a listed class is not
        // accepted unless it is listed itself.
        if(registeredObjects.get(result) == null
                && (classFilter.size() == 0 || classFilter.contains(result.getClass().getName())) &&
                trackedCount.get() < MAX_TRACKED_OBJECTS) {

            LOG.info(stringTable[7] + result.getClass().getName() + "" +
                    System.identityHashCode(result) + "");

            registeredObjects.put(result, wrapKey(result.getClass().getSimpleName()));
            trackedCount.incrementAndGet();
        }
    }

    /**
     * Resets the named objects tracked so far and loads the new targets to report on.
     */
    private void reportNamed(String path) {
        // Failures are logged at info level here, not at warn as in the other two report methods.
        try {
            LOG.info(stringTable[33] + path);
            LOG.info(stringTable[32] + namedObjects);
            trackedCount.getAndAdd(namedObjects.size() * -1);
            namedObjects.clear();
            // Targets are loaded after the reset; the constructor makes the same call with the
            // initially configured path.
            this.namedReporter.loadTargets(path);
        } catch(Exception ex) {
            LOG.info(stringTable[31], ex);
        }
    }

    /**
     * Reporter callback for named targets. The object is stored under its short class name and
     * method name: className a.b.Cache has its last dot at index 3, so substring(4) gives Cache,
     * and with methodName get the key becomes wrapKey("Cache.get").
     */
    public void report(Object reportedOn, String className, String methodName) {
        if(namedObjects.get(reportedOn) == null &&
                trackedCount.get() < MAX_TRACKED_OBJECTS) {
            LOG.info(stringTable[8] + className + "" + methodName + "" +
                    System.identityHashCode(reportedOn) + "");

            StringBuilder name = new StringBuilder();
            // For a class with no package, lastIndexOf returns -1, so substring(0) keeps the whole
            // name.
            name.append(className.substring(className.lastIndexOf('.') + 1, className.length()))
                    .append('.').append(methodName);
            namedObjects.put(reportedOn, wrapKey(name.toString()));
            trackedCount.incrementAndGet();
        }
    }


    // wrap a key for reporting
    private static String wrapKey(String key) {
        // Returns keyPrefix + key + keySuffix, the single form used for every map value and every
        // name filter entry.
        StringBuilder name = new StringBuilder(keyPrefix);
        name.append(key).append(keySuffix);

        return name.toString();
    }

    /**
     * Sets the sample count and schedules the periodic reporting task.
     */
    private void scheduleFlush() {
        // The sample count is read from configuration on each call; the first flush runs 60
        // seconds after scheduling, and the returned handle is discarded.
        DiagnosticsState.setSampleCount(StringConfigParser.parseInt(config.get(stringTable[1]), DEFAULT_COUNT));

        kernel.getScheduler().schedule(flushTask, 60, 60,
                        AgentTimeUnit.SECONDS);
    }

    private void scheduleSampling() {
        // CacheStatsCollector.intervalSeconds serves as both the initial delay and the period.
        samplingFuture = kernel.getScheduler().schedule(samplingTask, CacheStatsCollector.intervalSeconds,
                CacheStatsCollector.intervalSeconds, AgentTimeUnit.SECONDS);
    }

    private void updateMemoryCalculatorType(String newName) {
        if(!StringConfigParser.isNullOrEmpty(newName)) {
            try {
                // Lookup uses the trimmed name, and an unknown constant throws
                // IllegalArgumentException, which is caught so the current type is kept. The
                // config name is stored untrimmed and only after valueOf succeeds: " ADVANCED "
                // selects ADVANCED but records the padded text.
                MemoryCalculatorFactory.CalculatorType type = MemoryCalculatorFactory.CalculatorType.valueOf(newName.trim());
                DiagnosticsState.setConfigName(newName);
                memoryManager.setCalculatorType(type);
            } catch (IllegalArgumentException ex) {
                // keep the current calculator type
            }
        }
    }

    /**
     * Handle configuration value changes.
     */
    public void servicePropertyChanged(String serviceId, String settingKey, String newValue) {
        // settingKey must not be null, since equals is called on it. Each key is tested on its own
        // rather than with else-if, and only the sampling branch, the last one, returns early.
        LOG.info(stringTable[18] + serviceId + stringTable[16] +
                settingKey + stringTable[19] + newValue);

        if(settingKey.equals(stringTable[13])) {
            // Boolean.parseBoolean gives true only for a case-insensitive "true"; null and any
            // other text give false.
            DiagnosticsState.setStopping(Boolean.parseBoolean(newValue));
        }

        if(settingKey.equals(stringTable[1])) {
            DiagnosticsState.setSampleCount(StringConfigParser.parseInt(newValue, DEFAULT_COUNT));
        }

        if(settingKey.equals(stringTable[14])) {
            reportCreated(newValue);
        }

        if(settingKey.equals(stringTable[11])) {
            reportRegistered(newValue);
        }

        if(settingKey.equals(stringTable[20])) {
            reportNamed(newValue);
        }

        if(settingKey.equals(stringTable[23])) {
            setThresholdFromConfig(newValue);
        }

        if(settingKey.equals(stringTable[12])) {
            updateClassFilter(newValue);
        }

        if(settingKey.equals(stringTable[10])) {
            updateMemoryCalculatorType(newValue);
        }

        if(settingKey.equals(stringTable[21])) {
            setErrorCountFromConfig(newValue);
        }

        if(settingKey.equals(stringTable[22])) {
            updateNameFilter(newValue);
        }

        if(settingKey.equals(stringTable[15])) {
            // The pause flag is applied both to DiagnosticsState and to the calculator; the fail
            // flag below is handled the same way.
            DiagnosticsState.setPaused(Boolean.parseBoolean(newValue));
            memoryCalculator.setPaused(Boolean.parseBoolean(newValue));
        }

        if(settingKey.equals(stringTable[9])) {
            DiagnosticsState.setFailed(Boolean.parseBoolean(newValue));
            memoryCalculator.setFailed(Boolean.parseBoolean(newValue));
        }

        if(settingKey.equals(stringTable[17])) {
            // CacheStatsCollector.enabled is passed as the fallback for a value that cannot be
            // parsed.
            samplingEnabled = StringConfigParser.parseBoolean(newValue, CacheStatsCollector.enabled);

            if(samplingEnabled) {
                scheduleSampling();
                return;
            }

            // sampling turned off: cancel the task scheduled before
            if(samplingFuture != null) {
                // samplingFuture keeps the cancelled handle rather than becoming null, so the null
                // check in initialize will not schedule sampling again.
                samplingFuture.cancel(false);
            }
        }
    }

    /**
     * Package-private accessors that return the live maps themselves, which CountUpdateTask sizes
     * to recompute the total.
     */
    static Map getCreatedObjects() {
        return createdObjects;
    }

    static Map getRegisteredObjects() {
        return registeredObjects;
    }

    /**
     * Static accessor for an instance field, so the caller must supply the manager, as
     * CountUpdateTask does with its owner.
     */
    static Map getNamedObjects(DiagnosticsManager mgr) {
        return mgr.namedObjects;
    }

    /**
     * CountUpdateTask calls set() on this counter, replacing whatever the increments and
     * decrements have produced since its last run.
     */
    static AtomicInteger getTrackedCount() {
        return trackedCount;
    }

    private static final String keyPrefix;
    private static final String keySuffix;

    // Strings
    private static final String[] stringTable;

    static {
        // Fills all 34 slots at class load, covering each index from 0 to 33 that is read
        // elsewhere in the class.
        String[] tmp = new String[34];

        keySuffix = xorDecode(toXorChars(""));
        keyPrefix = xorDecode(toXorChars(""));

        tmp[0] = xorDecode(toXorChars(""));
        tmp[1] = xorDecode(toXorChars(""));
        tmp[2] = xorDecode(toXorChars(""));
        tmp[3] = xorDecode(toXorChars(""));
        tmp[4] = xorDecode(toXorChars(""));
        tmp[5] = xorDecode(toXorChars(""));
        tmp[6] = xorDecode(toXorChars(""));
        tmp[7] = xorDecode(toXorChars(""));
        tmp[8] = xorDecode(toXorChars(""));
        tmp[9] = xorDecode(toXorChars(""));
        tmp[10] = xorDecode(toXorChars(""));
        tmp[11] = xorDecode(toXorChars(""));
        tmp[12] = xorDecode(toXorChars(""));
        tmp[13] = xorDecode(toXorChars(""));
        tmp[14] = xorDecode(toXorChars(""));
        tmp[15] = xorDecode(toXorChars(""));
        tmp[16] = xorDecode(toXorChars(""));
        tmp[17] = xorDecode(toXorChars(""));
        tmp[18] = xorDecode(toXorChars(""));
        tmp[19] = xorDecode(toXorChars(""));
        tmp[20] = xorDecode(toXorChars(""));
        tmp[21] = xorDecode(toXorChars(""));
        tmp[22] = xorDecode(toXorChars(""));
        tmp[23] = xorDecode(toXorChars(""));
        tmp[24] = xorDecode(toXorChars(""));
        tmp[25] = xorDecode(toXorChars(""));
        tmp[26] = xorDecode(toXorChars(""));
        tmp[27] = xorDecode(toXorChars(""));
        tmp[28] = xorDecode(toXorChars(""));
        tmp[29] = xorDecode(toXorChars(""));
        tmp[30] = xorDecode(toXorChars(""));
        tmp[31] = xorDecode(toXorChars(""));
        tmp[32] = xorDecode(toXorChars(""));
        tmp[33] = xorDecode(toXorChars(""));
        stringTable = tmp;
    }

    /**
     * XORs a one-character input with a space once; an input of any other length is returned
     * unchanged for xorDecode to process.
     */
    private static char[] toXorChars(String in) {
        char[] chars = in.toCharArray();

        if(chars.length == 1) {
            chars[0] ^= ' ';
        }

        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so indexes 0 and 5 use
     * the same key; the array passed in is modified.
     */
    private static String xorDecode(char[] decode) {
        int len = decode.length;

        for(int i = 0; i < len; ++i) {
            switch (i % 5)
            {
                case 0:
                    decode[i] ^= ' ';
                    break;
                case 1:
                    decode[i] ^= '\f';
                    break;
                case 2:
                    decode[i] ^= 'j';
                    break;
                case 3:
                    decode[i] ^= 'r';
                    break;
                default:
                    decode[i] ^= ' ';
                    break;
            }
        }

        // intern() returns the pooled instance, so equal decoded strings share one object.
        return (new String(decode)).intern();
    }

    private void setThresholdFromConfig(String sizeLimitStr) {
        // A missing or unparsable value falls back to 500000, and the same limit is given to
        // DiagnosticsState and to the calculator.
        int sizeLimit = StringConfigParser.parseInt(sizeLimitStr, 500000);

        DiagnosticsState.setThreshold(sizeLimit);
        memoryCalculator.setThreshold(sizeLimit);
    }

    private void setErrorCountFromConfig(String errorCountStr) {
        // Uses the same 500000 fallback as the threshold, and likewise sets both DiagnosticsState
        // and the calculator.
        int errorMsgs = StringConfigParser.parseInt(errorCountStr, 500000);

        DiagnosticsState.setErrorCount(errorMsgs);
        memoryCalculator.setErrorCount(errorMsgs);
    }
}
