/*
 * Serves as the agent's bytecode-instrumentation service. The kernel calls setServiceContext,
 * configure, start and then allServicesStarted, and each step uses objects built by the one before
 * it. setServiceContext opens the rolling log writer and builds the interceptor registry,
 * instrumentation manager, transaction scanner and chained transformer. configure turns the
 * service properties into flags and hands rules to the manager, and start registers this object so
 * servicePropertyChanged can rewrite the same flags at run time. Queries such as isTracedName,
 * isClassTraced and isExcludedClassName combine system properties, configuration and a lazily
 * built class-loader filter, while retransformation requests go to the interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ExitCallProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MetricsSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InvocationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRuleType;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.MBeanInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.SystemInfo;
import com.fenvetra.ee.util.logging.Log;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One object plays three roles: the engine API other services query, the kernel lifecycle service,
 * and the property-change listener that start registers.
 */
public final class BciEngineService implements BciEngine, AgentService, ServicePropertyListener {

    private static final String agentPropertyPrefix = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String logFileName = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String engineDisabledKey = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String extraPropertyKey = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String infoProviderDisabledKey = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String systemPropertyName = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String systemPropertyPrefix = fromObfuscatedChars(toObfuscatedChars(""));
    private static final String otherPropertyKey = fromObfuscatedChars(toObfuscatedChars(""));

    /**
     * Table of 46 texts used as property keys and log messages. The static block fills every index
     * from 0 to 45, and the methods below refer to entries by index.
     */
    private static final String[] strings = new String[46];

    static {
        strings[0] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[1] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[2] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[3] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[4] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[5] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[6] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[7] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[8] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[9] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[10] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[11] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[12] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[13] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[14] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[15] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[16] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[17] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[18] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[19] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[20] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[21] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[22] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[23] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[24] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[25] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[26] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[27] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[28] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[29] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[30] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[31] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[32] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[33] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[34] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[35] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[36] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[37] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[38] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[39] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[40] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[41] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[42] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[43] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[44] = fromObfuscatedChars(toObfuscatedChars(""));
        strings[45] = fromObfuscatedChars(toObfuscatedChars(""));
    }

    /**
     * The logger name comes from the same helper pair; logAdapter wraps this logger for the
     * ConfigProperties.getBoolean calls in configure, isSuspended and isValid.
     */
    private static final Logger logger = Logger.getLogger(fromObfuscatedChars(toObfuscatedChars("")));
    private static final Log logAdapter = new LoggerAdapter(logger);
    private static final int defaultDepth = 4;
    /**
     * Fallback for both maxDepth and maxFileCount when a value is missing or cannot be parsed.
     */
    private static final int defaultCount = 5;
    /**
     * Classes that loadInterceptors creates through their no-argument constructors. Each must
     * implement BciEngineInitializer, or the cast fails and is only logged.
     */
    private static final Class<?>[] interceptorClasses = {BootServiceStarter.class};
    /**
     * Boxed values that stop2 and start2 store in the per-thread tracingOverride.
     */
    private static final Boolean TRUE_VALUE = true;
    private static final Boolean FALSE_VALUE = false;


    /**
     * Receives every class-bytes transformation from transformClassBytes, the exclusion changes,
     * and the configuration from configure; start calls init on it with the log writer.
     */
    private final BciTransformationService coordinator = new BciTransformationService(this);
    private ConfigProperties propertyMap = null;
    private TransactionClassScanner transactionMonitor = null;
    /**
     * Created with the service but only initialised in reset, after the scanner has started.
     */
    private final TransactionConfigStore transactionRegistry = new TransactionConfigStore();
    /**
     * These three flags start as true and are overwritten by configure and servicePropertyChanged;
     * isDetailed and isRunning return the negation of the first two.
     */
    private boolean autoDiscoveryDisabled = true;
    private boolean deepScanDisabled = true;
    private boolean extendedMatchingEnabled = true;
    /**
     * Read by isCollecting and written by configure and the property-change handler; when its
     * property is missing or unparsable, the current value is kept.
     */
    private volatile boolean instrumentationEnabled = true;
    /**
     * Reported by getCount. It starts from defaultCount and falls back to it on unparsable input.
     */
    private int maxDepth = defaultCount;
    /**
     * Byte limits that setServiceContext gives the log writer before it opens; a change to the
     * size property recomputes them and applies them again.
     */
    private long maxFileSize = (20 * 1024 * 1024); // default file size 20 MB
    private long maxTotalSize = 5248000L;
    private int maxFileCount = defaultCount; // default file count
    /**
     * Stays null until setServiceContext creates and opens it; the instrumentation manager, rate
     * limiter and coordinator all write through it.
     */
    private AgentLogger3 logFileWriter = null;
    /**
     * Added as a handler on the log writer; the strings[23] property switches its suppression on
     * and off.
     */
    private com.fenvetra.ee.agent.util.CacheNode rateLimiter;
    /**
     * Built by initSystemPropertyMatchers and null until then, so isTracedName must not run before
     * setServiceContext.
     */
    private StringMatch[] includeMatches;
    private StringMatch[] excludeMatches;
    private volatile boolean debugEnabled;
    private volatile boolean engineDisabled;
    private volatile boolean infoProviderDisabled;
    /**
     * Built on first use by isExcludedClassName from system properties, then reused.
     */
    private volatile Set<String> defaultClassNames;
    private volatile boolean detailCollection;
    /**
     * Cached result of isPaused. The present flag is written before the checked flag, so a reader
     * that sees checked as true also sees the final present value.
     */
    private volatile boolean systemPropertyChecked;
    private volatile boolean systemPropertyPresent;
    /**
     * Class names of loaders accepted by isLoaderAllowed. It is null until the first name arrives
     * from a prefixed config key or property change, and names are only ever added.
     */
    private volatile Set<String> allowedLoaderNames;
    private BCIEngineInfoProvider infoProvider;
    /**
     * Per-thread flag set by stop2 and start2 and read only by isStopping.
     */
    private final ClearableThreadLocal<Boolean> tracingOverride = new ClearableThreadLocal<Boolean>();
    private String traceTarget;
    /**
     * Stay null unless the matching property was seen; the getters return these sets as they are.
     */
    private volatile Set<String> includedClassNames;
    private volatile Set<String> excludedClassNames;
    /**
     * Created lazily by getEventHandler.
     */
    private volatile ClassTransformBatcher socketMonitor;
    private BciTransformer bciTransformer;
    private InstrumentationManager instrumentationManager;
    private InterceptorRegistry2 interceptorRegistry;
    private Instrumentation instrumentation;
    private ConfigData configData;
    private InstrumentationServiceContext serviceContext;
    private AgentContext agentContext;
    /**
     * Created lazily by getClassMatcher and getAgentContext, each guarded by the volatile field
     * plus a lock on this object.
     */
    private volatile ClassMatcher classMatcher;
    private volatile BciEngineHook classLoaderFilter;

    private volatile TransformationTracer transformationTracer;
    /**
     * Cached by getMetrics and cleared when the bootstrap property is switched off.
     */
    private volatile MetricsSink dataCollector;
    private volatile boolean bootstrapDisabled;
    /**
     * True when the bootstrap class loader loaded this class, since getClassLoader returns null
     * for it; allServicesStarted then skips installing the class transformer.
     */
    private final static boolean loadedByBootstrap = BciEngineService.class.getClassLoader() == null;
    /**
     * Delegates with the scheduler from the configuration holder.
     */
    public BciEngineService() {
        this(ConfigurationHolder.getScheduler());
    }

    public BciEngineService(Scheduler scheduler) {
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        // This name also serves as the owner when start registers property listeners.
        return strings[43];
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTracedName(String className) {
        boolean enabled = false;
        // Internal names use slashes while patterns see the dotted form; for example
        // com/example/Foo is matched as com.example.Foo.
        final String lowerCaseClassName = className.replace('/', '.');

        // A name is traced only if some include pattern matches and then no exclude pattern does.
        // An empty include array makes every answer false.
        for (StringMatch instumentationClass : includeMatches) {
            if (instumentationClass.matchString(lowerCaseClassName)) {
                enabled = true;
                break;
            }
        }
        if (!enabled) {
            return false;
        }
        // Exclusion overrides inclusion: one matching exclude pattern turns an included name back
        // to false.
        for (StringMatch exclude : excludeMatches) {
            if (exclude.matchString(lowerCaseClassName)) {
                enabled = false;
                break;
            }
        }
        if (enabled && logger.isTraceEnabled()) {
            logger.trace(strings[4] + lowerCaseClassName);
        }
        return enabled;
    }

    /**
     * {@inheritDoc}
     */
    public void setServiceContext(ServiceContext serviceContext) {
        // The kernel must pass an InstrumentationServiceContext, or this cast throws
        // ClassCastException before any field below is set.
        this.serviceContext = (InstrumentationServiceContext) serviceContext;

        this.instrumentation = this.serviceContext.getInstrumentation();
        try {

            ExitCallProvider kernelHolder = KernelHolder.getInstance();
            // The writer gets its size limits from the current field values before open.
            logFileWriter = kernelHolder.createLogWriter(this.serviceContext.getEnvironment().getLogsDir(), logFileName);
            logFileWriter.setMaxFileCount(maxFileCount);
            logFileWriter.setMaxTotalSize(maxTotalSize);
            logFileWriter.setMaxFileSize(maxFileSize);
            logFileWriter.open();
            agentContext = ((InstrumentationServiceContext) serviceContext).getAgentContext();

        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // configure, isAvailable, isReady and the retransform methods all rely on this registry.
        interceptorRegistry = new InterceptorRegistry2(this.serviceContext, null, this.instrumentation, this);
        Scheduler scheduler = serviceContext.getScheduler();
        // The manager receives both the ChunkStore wrapper and the raw writer.
        final ChunkStore writer = new ChunkStore(logFileWriter);
        instrumentationManager = new InstrumentationManager(writer, logFileWriter, scheduler);
        // Gives the manager a back-reference to this engine.
        instrumentationManager.setEngine(this);
        transactionMonitor = new TransactionClassScanner(instrumentation, this, transactionRegistry);

        // The chained transformer has to exist before getClassMatcher runs, because
        // initClassMatcher passes bciTransformer to the factory. Swapping these steps would build
        // the matcher with a null transformer.
        bciTransformer = BciEngineFactory.createChainedTransformer(instrumentationManager, this);
        bciTransformer.addListener(getClassMatcher());
        bciTransformer.setKernelService(transactionMonitor);
        // The rate limiter wraps the manager and is attached to the writer as a handler.
        rateLimiter = new com.fenvetra.ee.agent.util.CacheNode(2, 500, instrumentationManager);
        logFileWriter.addHandler(rateLimiter);

        // Runs last and fills both pattern arrays that isTracedName reads.
        initSystemPropertyMatchers();
    }

    private void initSystemPropertyMatchers() {

        List<StringMatch> includeList = new ArrayList<StringMatch>();
        List<StringMatch> excludeList = new ArrayList<StringMatch>();
        final Properties props = new Properties();
        // Copies the mappings into a new Properties, so the loop iterates its own table rather
        // than the live system properties. Keys and values are cast to String, and a non-string
        // entry throws ClassCastException.
        props.putAll(System.getProperties());

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String propertyName = (String) entry.getKey();
            String stringValue = (String) entry.getValue();
            // Only properties whose name starts with systemPropertyPrefix and whose value is
            // non-empty contribute a pattern.
            if (propertyName.startsWith(systemPropertyPrefix) && stringValue.length() >= 1) {
                boolean match = true;
                // a leading marker turns the pattern into an exclusion
                if (stringValue.startsWith("")) {
                    match = false;
                    // The marker is removed before the rest of the value is classified.
                    stringValue = stringValue.substring(1);
                }

                StringMatch stringMatch;

                // The remaining text chooses the match kind. One fixed token gives ALWAYS_MATCH;
                // markers at both ends give CONTAINS of the middle; a leading marker gives
                // ENDSWITH, a trailing one STARTSWITH, and anything else EQUALS. The length check
                // of at least 3 keeps the middle non-empty: a 3-character value leaves 1
                // character.
                if (stringValue.equals("")) {
                    stringMatch = StringMatch.ALWAYS_MATCH;
                } else if (stringValue.length() >= 3 && stringValue.startsWith("") && stringValue.endsWith("")) {
                    stringMatch = new StringMatch(StringMatchType.CONTAINS, stringValue.substring(1, stringValue.length() - 1));
                } else if (stringValue.startsWith("")) {
                    stringMatch = new StringMatch(StringMatchType.ENDSWITH, stringValue.substring(1));
                } else if (stringValue.endsWith("")) {
                    stringMatch = new StringMatch(StringMatchType.STARTSWITH, stringValue.substring(0, stringValue.length() - 1));
                } else {
                    stringMatch = new StringMatch(StringMatchType.EQUALS, stringValue);
                }

                if (match) {
                    includeList.add(stringMatch);
                } else {
                    excludeList.add(stringMatch);
                }
            }

        }

        // Fallback used only when no prefixed property produced a pattern. If the strings[1]
        // property's first three characters equal strings[2] ignoring case, every class is
        // included. The length test keeps substring(0, 3) from throwing.
        if (includeList.size() == 0 && excludeList.size() == 0) {
            String propertyValue = props.getProperty(strings[1]);
            if (propertyValue != null && propertyValue.length() >= 3 && propertyValue.substring(0, 3).equalsIgnoreCase(strings[2])) {
                includeList.add(StringMatch.ALWAYS_MATCH);
            }
        }

        // Both arrays are replaced as a whole; an empty exclude array means nothing is excluded.
        includeMatches = includeList.toArray(new StringMatch[includeList.size()]);
        excludeMatches = excludeList.toArray(new StringMatch[excludeList.size()]);
    }

    /**
     * {@inheritDoc}
     */
    public void configure(ConfigData config) throws ServiceConfigurationException {
        // setServiceContext must run first, because interceptorRegistry and instrumentationManager
        // are used below.
        this.configData = config;
        interceptorRegistry.setDataSource(config);
        // propertyMap stays null until this line, so isSuspended and isValid also depend on
        // configure having run.
        propertyMap = new ConfigProperties(config.getProperties());
        String tmpStr = config.getProperties().get(strings[15]);
        // Missing or unparsable values fall back to the second argument, so both of these
        // disabling flags default to true.
        autoDiscoveryDisabled = StringConfigParser.parseBoolean(tmpStr, true);

        tmpStr = config.getProperties().get(strings[18]);
        deepScanDisabled = StringConfigParser.parseBoolean(tmpStr, true);

        tmpStr = config.getProperties().get(strings[10]);
        extendedMatchingEnabled = StringConfigParser.parseBoolean(tmpStr, true);

        tmpStr = config.getProperties().get(strings[6]);
        // For example, a missing or non-numeric value leaves maxDepth at defaultCount, which is 5.
        maxDepth = StringConfigParser.parseInt(tmpStr, defaultCount);

        tmpStr = config.getProperties().get(strings[13]);
        // Sets a static switch on BaseMethodInterceptorDelegatorBoot; it defaults to false when
        // the property is absent.
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringConfigParser.parseBoolean(tmpStr, false));

        final MBeanInfoProvider mBeanInfoProvider = MBeanInfoProvider.getInstance();
        tmpStr = config.getProperties().get(strings[11]);
        // The MBean provider keeps its own current enabled flag and max count when the property is
        // absent.
        mBeanInfoProvider.setEnabled(StringConfigParser.parseBoolean(tmpStr, mBeanInfoProvider.isEnabled()));
        tmpStr = config.getProperties().get(strings[7]);
        mBeanInfoProvider.setMaxCount(StringConfigParser.parseInt(tmpStr, mBeanInfoProvider.getMaxCount()));

        tmpStr = config.getProperties().get(strings[16]);
        // The parsed list replaces the manager's patterns; the strings[25] property change adds to
        // them instead.
        instrumentationManager.setPatterns(StringConfigParser.parseList(tmpStr));

        tmpStr = config.getProperties().get(strings[8]);

        // When this flag is false or missing, the chained transformer is registered with the
        // interceptor registry; when true, only a message is logged.
        if (!StringConfigParser.parseBoolean(tmpStr, false)) {
            interceptorRegistry.register(bciTransformer);

            // With AgentFlags.mode non-zero, each such configure call inverts the shared static
            // toggle, so two calls leave it as it was.
            if (AgentFlags.mode != 0) {
                AgentFlags.toggle = !AgentFlags.toggle;
                logger.info(strings[19]);
            }

        } else {
            logger.info(strings[19]);
        }

        // Definitions are optional, and the manager only receives them when present.
        if (config.getDefinitions() != null) {
            instrumentationManager.applyDefinitions(config.getDefinitions());
        }

        // The kernel holder gets the manager together with the strings[9] flag, defaulting to
        // false; the same key later drives setEnabled through servicePropertyChanged.
        KernelHolder.getInstance().setInstrumentationManager(instrumentationManager, propertyMap.getBoolean(strings[9], false, logAdapter));

        tmpStr = config.getProperties().get(strings[17]);
        // Each name set is replaced only when its property is present; otherwise the earlier
        // value, possibly null, stays.
        if (tmpStr != null) {
            includedClassNames = parseClassNameSet(tmpStr);
        }

        tmpStr = config.getProperties().get(strings[12]);
        if (tmpStr != null) {
            excludedClassNames = parseClassNameSet(tmpStr);

        }

        // These two flags come from JVM system properties through SystemInfo rather than the
        // service configuration, and start does not register their keys.
        tmpStr = SystemInfo.getSystemProperty(engineDisabledKey);
        engineDisabled = StringConfigParser.parseBoolean(tmpStr, false);

        tmpStr = SystemInfo.getSystemProperty(infoProviderDisabledKey);
        infoProviderDisabled = StringConfigParser.parseBoolean(tmpStr, false);

        tmpStr = config.getProperties().get(strings[14]);
        bootstrapDisabled = StringConfigParser.parseBoolean(tmpStr, false);

        tmpStr = config.getProperties().get(strings[5]);
        instrumentationEnabled = StringConfigParser.parseBoolean(tmpStr, instrumentationEnabled);

        // Custom loader names accumulate across configure calls; none are removed here.
        registerCustomLoaders(config.getProperties());
        // The coordinator receives the configuration last, after every field above is set.
        this.coordinator.applyConfig(config);
    }

    /**
     * Splits on a fixed separator into a new HashSet, so duplicates collapse and entries are not
     * trimmed. It returns null when split gives no pieces, which String.split does for input made
     * only of separators, and callers store that null as is.
     */
    private Set<String> parseClassNameSet(String tmpStr) {
        String[] classNames;
        Set<String> results = null;

        classNames = tmpStr.split("");
        if (classNames.length > 0) {
            results = new HashSet<String>(classNames.length);
            for (final String entry : classNames) {
                results.add(entry);
            }
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    public void start() throws ServiceStartException {
        // Reads configData as stored by configure, so configure must come before start.
        TransactionStats.configure(serviceContext, configData);

        // Keys whose later changes the config manager delivers to servicePropertyChanged under
        // this service's name.
        String[] servicePropertiesStrings = {strings[15], strings[18], strings[8],
                strings[9], strings[16], strings[32], strings[6],
                strings[10], strings[11],
                strings[7], strings[25], strings[13],
                strings[21], extraPropertyKey, strings[28],
                strings[17], strings[14], strings[5]};
        serviceContext.getEnvironment().getConfigManager().registerConfigPropertyChangeListener(getName(), servicePropertiesStrings, this);

        // These three transaction keys go to the scanner's own listener rather than to this
        // object.
        String[] txServicePropertyStrings = {strings[39], strings[42], strings[40]};
        serviceContext.getEnvironment().getConfigManager().registerConfigPropertyChangeListener(getName(), txServicePropertyStrings, this.transactionMonitor);
        coordinator.init(logFileWriter, serviceContext);
        // Interceptors load only when the engine is not disabled and the registry is not yet
        // active; an active registry just leads to a log message.
        if (engineDisabled) {
            logger.info(strings[41]);
        } else {
            if (!isAvailable()) {
                loadInterceptors();
            } else {
                logger.info(strings[38]);
            }
        }
    }

    public void allServicesStarted() {
        // Creates the statistics provider unless a system property disabled it; getStatistics
        // returns null in that case.
        if (!infoProviderDisabled) {
            infoProvider = new BCIEngineInfoProvider(this, logger);
            infoProvider.setDetailCollection(detailCollection);
            infoProvider.register(agentContext);
            // Each name in traceTarget, split on the fixed separator, is passed to traceFor.
            if (!StringConfigParser.isEmpty(traceTarget)) {
                for (String className : traceTarget.split("")) {
                    infoProvider.traceFor(className);
                }
            }
        }

        // The rule installer and class transformer are set up only when a non-bootstrap loader
        // loaded this class.
        if (!loadedByBootstrap) {
            ClassTransformInstaller classInstaller = new ClassTransformInstaller(this);
            classInstaller.registerRules();
            classInstaller.installTransformer();
        }

        // Called for its side effect of creating the tracer now rather than on first use.
        getTransformationTracer();
        reset();
        // The return value is ignored; the call schedules the scan of already loaded classes when
        // the registry is active.
        isReady();
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // Starts the scanner and then initialises the registry. Any exception is logged rather
        // than thrown, and a failing scanner start also skips the registry step.
        try {
            transactionMonitor.start(serviceContext);
            transactionRegistry.initialize(serviceContext);
        } catch (Exception ex) {
            logger.error(strings[44], ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stop() throws ServiceStopException {
        throw new UnsupportedOperationException("");
    }

    /**
     * {@inheritDoc}
     */
    public RuleRegistry getTransformState() {
        // The instrumentation manager also acts as the rule registry, so checkClass sees the rules
        // set by configure and addClassMethods.
        return instrumentationManager;
    }

    /**
     * {@inheritDoc}
     */
    public BciTransformer getBciConfig() {
        return bciTransformer;
    }

    /**
     * {@inheritDoc}
     */
    public void retransformClass(Class<?> instClass, Instrumentation instrumentation)
            throws IOException, ClassNotFoundException, UnmodifiableClassException {

        final String tgtName = AsmTypeFactory.getInstance().getTypeDescriptor(instClass);
        final String loadedClassName = tgtName + strings[45];
        InputStream is = instClass.getClassLoader().getResourceAsStream(loadedClassName);
        byte[] bytes = readAllBytes(is);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReady() {
        // Each true result schedules a new ClassBatchTask over a fresh snapshot of all loaded
        // classes, so repeated calls schedule repeated scans.
        if (interceptorRegistry.isActive()) {
            Class[] classes = instrumentation.getAllLoadedClasses();
            new ClassBatchTask(classes, ConfigurationHolder.getScheduler(),
                    transactionMonitor, this, 100).schedule(0L, 5000L);
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean checkClass(Class clazz) throws ThreadStackException {

        // Returns true as soon as any rule held by the manager can apply to the class, and false
        // when none can, including when no rules exist.
        for (InstrumentationRule rule : getTransformState().getSpecs()) {
            FilterConfig filter = rule.getFilterConfig();
            // Rules whose method filter is a DefaultFilter or whose exclusions are a ClassRuleType
            // are passed over.
            if (filter.getMethodFilter() instanceof DefaultFilter ||
                    filter.getExclusions() instanceof ClassRuleType) {
                continue;
            }

            ClassContext bciClassContext = new ClassContext(clazz.getClassLoader(), clazz.getName());
            ClassContext2 bciClass = new ClassContext2(clazz, isTracedName(clazz.getName()), this);
            // When the method filter matches the class, one declared method accepted by the
            // annotation filter is enough; if none is accepted, applyRule gets its own try using
            // matchesCheck.
            if (filter.getMethodFilter().matches(bciClassContext, bciClass)) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (filter.getAnnotationFilter().accepts(new InvocationContext(method))) {
                        return true;
                    }
                }

                if (applyRule(bciClassContext, bciClass, clazz, filter, rule)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean applyRule(ClassContext bciClassContext,
                              ClassContext2 bciClass,
                              Class clazz,
                              FilterConfig filter,
                              InstrumentationRule rule) {
        boolean ruled = false;

        // Uses matchesCheck rather than matches. For each declared method the annotation filter
        // accepts, it builds a tier rule carrying the rule's interceptor class and asks the
        // scanner for a match definition.
        if (filter.getMethodFilter().matchesCheck(bciClassContext, bciClass)) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (filter.getAnnotationFilter().accepts(new InvocationContext(method))) {
                    ClassRule tierDef = new ClassRule(clazz.getName(), filter.getAnnotationFilter());
                    InstrumentationRule tierRule = new InstrumentationRule(tierDef, rule.getInterceptorClass());
                    // The scanner's definition is keyed by class name, method name, parameter
                    // types and interceptor class name. The rule's marker is copied onto both the
                    // tier rule and the definition, and any such method makes the result true.
                    MatchRule2 mrt = transactionMonitor.newMatchDefinition(clazz.getName(),
                            method.getName(), method.getParameterTypes(), rule.getInterceptorClass().getName());
                    tierRule.setMarker(rule.getMarker());
                    mrt.setMetadata(rule.getMarker());
                    ruled = true;
                }
            }

        }
        return ruled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldInstrumentClasses(Class<?>... clazz) throws InstrumentationException {
        // A null listener is forwarded, and the registry performs the actual retransformation.
        return shouldInstrumentClassesFor(null, clazz);
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldInstrumentClassesFor(ClassListener listener, Class<?>... clazz) throws InstrumentationException {

        return interceptorRegistry.retransformClasses(listener, clazz);
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldInstrumentNames(String... clazzName) throws InstrumentationException {
        // Same pattern for class names: a null listener is passed to the listener-taking variant.
        return shouldInstrumentNamesFor(null, clazzName);
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldInstrumentNamesFor(ClassListener listener, String... clazzName) throws InstrumentationException {
        return interceptorRegistry.retransformNamedClasses(listener, clazzName);
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchesMethodRules(Set<InstrumentationRule> methodIds, Set<InstrumentationRule> excludedMethodIds, boolean needsCompiledMethods) throws InstrumentationException {
        // Forwards with a null caller; the registry applies the include and exclude rule sets.
        return matchesMethodRulesFor(null, methodIds, excludedMethodIds, needsCompiledMethods);
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchesMethodRulesFor(ClassListener caller, Set<InstrumentationRule> methodIds, Set<InstrumentationRule> excludedMethodIds, boolean needsCompiledMethods) throws InstrumentationException {

        return interceptorRegistry.retransformFiltered(caller, methodIds, excludedMethodIds, needsCompiledMethods);
    }

    private byte[] readAllBytes(InputStream stream) throws IOException {
        // Reads 1 KB chunks until read returns a non-positive count, which with a non-empty buffer
        // means end of stream. The stream is not closed here.
        ByteArrayOutputStream bytStream = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int cnt = stream.read(buf);
        while (cnt > 0) {
            bytStream.write(buf, 0, cnt);
            cnt = stream.read(buf);
        }
        return bytStream.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    public void servicePropertyChanged(String propertyOwner, String propertyName, String propertyValue) {

        // Each change is logged with its name and value. The first branch whose key matches
        // handles it and returns, and unknown keys fall through without effect.
        logger.info(strings[29] + propertyName + strings[27] + propertyValue);

        // For strings[8], true removes the transformer from the JVM Instrumentation, and with
        // AgentFlags.mode non-zero it is added back at once. False removes and re-adds it, so it
        // ends up registered once rather than twice. Nothing happens until setServiceContext has
        // set both fields.
        if (propertyName.equals(strings[8])) {
            boolean enabled = StringConfigParser.parseBoolean(propertyValue, false);
            if (instrumentation != null && bciTransformer != null) {
                if (enabled) {
                    instrumentation.removeTransformer(bciTransformer);
                    logger.info(strings[31]);

                    if (AgentFlags.mode != 0) {
                        instrumentation.removeTransformer(bciTransformer);
                        instrumentation.addTransformer(bciTransformer);
                        logger.info(strings[34]);
                    }

                } else {
                    instrumentation.removeTransformer(bciTransformer);
                    instrumentation.addTransformer(bciTransformer);
                    logger.info(strings[34]);
                }
            }
            return;
        }

        if (propertyName.equals(strings[9])) {
            boolean enabled = StringConfigParser.parseBoolean(propertyValue, false);
            // Switches the manager on or off; an unparsable value counts as false.
            instrumentationManager.setEnabled(enabled);
            return;
        }

        if (propertyName.equals(strings[15])) {
            // Unparsable values keep the current setting for these two flags.
            autoDiscoveryDisabled = StringConfigParser.parseBoolean(propertyValue, autoDiscoveryDisabled);
            return;
        }

        if (propertyName.equals(strings[18])) {
            deepScanDisabled = StringConfigParser.parseBoolean(propertyValue, deepScanDisabled);
            return;
        }

        if (propertyName.equals(strings[10])) {
            // Unlike the two flags above, an unparsable value here resets to true rather than
            // keeping the current setting.
            extendedMatchingEnabled = StringConfigParser.parseBoolean(propertyValue, true);
            return;
        }

        if (propertyName.equals(strings[6])) {
            // Unparsable input falls back to defaultCount, 5.
            maxDepth = StringConfigParser.parseInt(propertyValue, defaultCount);
            return;
        }

        if (propertyName.equals(strings[16])) {
            instrumentationManager.setPatterns(StringConfigParser.parseList(propertyValue));
            return;
        }

        if (propertyName.equals(strings[25])) {
            // Adds to the manager's patterns rather than replacing them. The manager returns the
            // class names the addition affects, and those are retransformed at once; an
            // InstrumentationException is logged, not rethrown.
            String[] classNames = instrumentationManager.addPatterns(StringConfigParser.parseList(propertyValue));
            if (classNames != null && classNames.length > 0) {
                logger.info(strings[22] + StringConfigParser.join(classNames, strings[30]) + "");
                try {
                    shouldInstrumentNamesFor(null, classNames);
                } catch (InstrumentationException e) {
                    e.log(logger, getClass().getSimpleName() + strings[24]);
                }
            }
            return;
        }

        if (propertyName.equals(strings[23])) {
            // False suppresses the rate limiter's output; true or an unparsable value turns it
            // back on.
            boolean logVerbose = StringConfigParser.parseBoolean(propertyValue, true);

            if (!logVerbose) {
                rateLimiter.setSuppressed(true);
            } else {
                rateLimiter.setSuppressed(false);
            }
            return;
        }
        if (propertyName.equals(strings[11])) {
            final MBeanInfoProvider mBeanInfoProvider = MBeanInfoProvider.getInstance();
            mBeanInfoProvider.setEnabled(StringConfigParser.parseBoolean(propertyValue, mBeanInfoProvider.isEnabled()));
            return;
        }
        if (propertyName.equals(strings[7])) {
            final MBeanInfoProvider mBeanInfoProvider = MBeanInfoProvider.getInstance();
            mBeanInfoProvider.setMaxCount(StringConfigParser.parseInt(propertyValue, mBeanInfoProvider.getMaxCount()));
            return;
        }

        if (propertyName.equals(strings[13])) {
            BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(StringConfigParser.parseBoolean(propertyValue, false));
            return;
        }

        if (propertyName.equals(strings[32])) {
            try {
                // Takes up to three separated numbers: per-file size in MB, total size in MB and
                // file count; missing trailing fields keep their earlier values. For 12, 40 and 3
                // the writer gets 12582912 bytes per file, 41943040 bytes in total and 3 files.
                final String[] custom = propertyValue.split("");
                if (custom.length >= 1) {
                    maxFileSize = Integer.parseInt(custom[0].trim()) * 1024 * 1024;
                }
                if (custom.length >= 2) {
                    maxTotalSize = Integer.parseInt(custom[1].trim()) * 1024 * 1024;
                }
                if (custom.length >= 3) {
                    maxFileCount = Integer.parseInt(custom[2].trim());
                }
                logFileWriter.setMaxFileSize(maxFileSize);
                logFileWriter.setMaxTotalSize(maxTotalSize);
                logFileWriter.setMaxFileCount(maxFileCount);

            } catch (NumberFormatException nfe) {
                // A non-numeric field resets the fields to 20971520 bytes per file, 5242880 bytes
                // in total and 5 files.
                logger.error(strings[26] + nfe.getMessage() + "");
                maxFileSize = 20 * 1024 * 1024;
                maxFileCount = defaultCount;
                maxTotalSize = 5 * 1024 * 1024;
            }
            return;
        }

        if (propertyName.equals(strings[21])) {
            debugEnabled = StringConfigParser.parseBoolean(propertyValue, debugEnabled);
            return;
        }

        // Uses a prefix test, so any key with the strings[33] prefix adds a loader name, and names
        // are never removed.
        if (propertyName.startsWith(strings[33])) {
            addCustomLoader(propertyValue);
            return;
        }

        if (propertyName.equals(strings[28])) {
            // The flag is stored even before the provider exists; allServicesStarted passes it on
            // when it creates the provider.
            detailCollection = StringConfigParser.parseBoolean(propertyValue, detailCollection);
            if (infoProvider == null) {
                return;
            }
            infoProvider.setDetailCollection(detailCollection);
            return;
        }

        if (propertyName.equals(strings[17])) {
            includedClassNames = parseClassNameSet(propertyValue);
            return;
        }

        if (propertyName.equals(strings[12])) {
            excludedClassNames = parseClassNameSet(propertyValue);
            return;
        }

        if (propertyName.equals(strings[14])) {
            // Turning the flag off drops the cached sink so getMetrics builds a new one; turning
            // it on keeps whatever sink is cached.
            this.bootstrapDisabled = StringConfigParser.parseBoolean(propertyValue, this.bootstrapDisabled);
            if (!this.bootstrapDisabled) {
                dataCollector = null;
            }
            return;
        }

        if (propertyName.equals(strings[5])) {
            instrumentationEnabled = StringConfigParser.parseBoolean(propertyValue, instrumentationEnabled);
        }

    }

    /**
     * {@inheritDoc}
     */
    public boolean isDetailed() {
        return !autoDiscoveryDisabled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRunning() {
        return !deepScanDisabled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSuspended() {
        // Reads propertyMap, which configure creates, so calling this earlier throws
        // NullPointerException; a missing key counts as false, giving true.
        return !propertyMap.getBoolean(strings[0], false, logAdapter);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValid() {
        return !propertyMap.getBoolean(strings[3], false, logAdapter);

    }

    /**
     * {@inheritDoc}
     */
    public boolean isLoaded() {
        return extendedMatchingEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return maxDepth;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked"})
    public void registerClasses(Map<String, Class> classes) {
        // Fills in values only for keys already in the map, and names that no loader has loaded
        // keep their old value. When several loaders loaded the same name, the last one in
        // getAllLoadedClasses order wins.
        Class[] loadedClasses = instrumentation.getAllLoadedClasses();

        for (Class loadedClass : loadedClasses) {
            if (classes.containsKey(loadedClass.getName())) {
                classes.put(loadedClass.getName(), loadedClass);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Returns every loaded class with the given name; several class loaders may each
     * have loaded a class of that name.
     *
     * @param className name of the classes to find
     * @return the matching loaded classes
     */
    @SuppressWarnings("unchecked")
    public Set<Class> getClassesByName(String className) {
        Set<Class> results = new HashSet<Class>();
        // A linear pass over every loaded class on each call.
        for (Class<?> clz : instrumentation.getAllLoadedClasses()) {
            if (className.equals(clz.getName())) {
                results.add(clz);
            }
        }

        return results;

    }

    /**
     * {@inheritDoc}
     */
    public AgentLogger3 getLogger() {
        return logFileWriter;
    }

    /**
     * {@inheritDoc}
     */
    public Object getServiceObject() {
        return this;
    }

    public void hotDisable() {
        // Flips the static switch on BaseMethodInterceptorDelegatorBoot; hotEnable flips it back.
        BaseMethodInterceptorDelegatorBoot.disable();
    }

    /**
     * {@inheritDoc}
     */
    public void hotEnable() {
        BaseMethodInterceptorDelegatorBoot.enable();
    }

    /**
     * {@inheritDoc}
     */
    public TransactionClassScanner getTransactionMonitor() {
        return transactionMonitor;
    }

    /**
     * {@inheritDoc}
     */
    public TransactionConfigStore getTransactionService() {
        return transactionRegistry;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable() {
        // The same check isReady makes, without scheduling a scan.
        return interceptorRegistry.isActive();
    }

    /**
     * {@inheritDoc}
     */
    public InstrumentationServiceContext getKernelService() {
        return serviceContext;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCollecting() {
        return instrumentationEnabled;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isClassEnabled(Class<?> clazz) {
        boolean noLoader = false;
        final ClassLoader loader = clazz.getClassLoader();

        // Called only so that classLoaderFilter exists before it is read below.
        this.getAgentContext();

        if (loader != null) {
            // True only when the class has a non-bootstrap loader, the filter exists, isPaused
            // holds, LoaderClassFilter accepts the loader's class and the filter finds the loader
            // eligible. Classes from the bootstrap loader always give false.
            noLoader = (classLoaderFilter != null && isPaused() && LoaderClassFilter.accepts(loader.getClass()) && classLoaderFilter.isLoaderEligible(loader));

        }

        return noLoader;
    }

    /**
     * {@inheritDoc}
     */
    public BciEngineHook getAgentContext() {
        BciEngineHook result = classLoaderFilter;
        // double check locking optimization to avoid
        // performance penalty when result is not null
        if (result == null) {
            synchronized (this) {
                result = classLoaderFilter;
                if (result == null) {
                    // Assigning the field and the local in one statement under the lock means
                    // other callers see either null, and take the lock, or the finished filter.
                    classLoaderFilter = result = BciEngineFactory.createClassMatcherFor(this);
                }
            }
        }
        return result;

    }

    private void loadInterceptors() {
        // Each class is created, configured with configData and given this engine; a failure is
        // logged with the class and the loop moves on to the next.
        for (Class<?> iClass : interceptorClasses) {
            try {
                BciEngineInitializer interceptor = (BciEngineInitializer) iClass.newInstance();
                interceptor.configure(configData);
                interceptor.setEngine(this);

                logger.info(strings[35] + interceptor + strings[37]);
            } catch (Exception ex) {
                logger.error(strings[36] + iClass, ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addClassMethods(Class<?> clazz, List<InstrumentationRule[]> methods) {
        // Rules for the class go to the manager, which getTransformState and checkClass later
        // read.
        instrumentationManager.addClassMethods(clazz, methods);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExcludedClassName(String className) {
        // Built once from system properties carrying agentPropertyPrefix, using their values, not
        // their keys, as class names. The check is unlocked, so two threads may each build a set
        // from the properties they see.
        if (defaultClassNames == null) {
            Set<String> customLoaders = new HashSet<String>();
            final Properties props = new Properties();
            props.putAll(SystemInfo.getAllProperties());

            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                if (((String) entry.getKey()).startsWith(agentPropertyPrefix)) {
                    customLoaders.add((String) entry.getValue());
                }
            }
            defaultClassNames = customLoaders;
        }

        if (defaultClassNames.size() > 0) {
            // Names are compared in dotted form, so a/b/C is looked up as a.b.C.
            return defaultClassNames.contains(className.replace('/', '.'));
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] transformClassBytes(BciTransformer transformer, ClassLoader classLoader,
                                      String className, Class<?> classBeingRedefined, byte[] classFileBuffer) {
        // Every transformation request goes to the coordinator, which holds the configuration and
        // exclusions.
        return coordinator.transform(transformer, classLoader, className, classBeingRedefined, classFileBuffer);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isClassTraced(Class<?> clazz) {
        // Defaults to traced; the answer is false only when isPaused holds and the filter already
        // knows the class's loader.
        boolean matched = true;
        final ClassLoader loader = clazz.getClassLoader();
        this.getAgentContext();

        if (loader != null && classLoaderFilter != null) {
            matched = !isPaused() || !classLoaderFilter.hasLoader(loader);
        }
        return matched;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPaused() {
        if (!systemPropertyChecked) {
            // The property is looked up once, and later changes to it are not seen; the length
            // guard skips the lookup when the name is empty.
            systemPropertyPresent = systemPropertyName.length() > 0 && System.getProperty(systemPropertyName) != null;
            if (systemPropertyPresent) {
                logger.info(strings[20]);
            }
            systemPropertyChecked = true;
        }

        return systemPropertyPresent;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLoaderAllowed(ClassLoader loader) {
        boolean allow = false;

        // Matches the loader's class name, not the loader instance, so false for the bootstrap
        // loader or before any custom loader name is registered.
        if (allowedLoaderNames != null && loader != null) {
            allow = allowedLoaderNames.contains(loader.getClass().getName());
        }

        return allow;
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled(boolean enable) {
        // Same effect as a change to the strings[9] property.
        instrumentationManager.setEnabled(enable);
    }

    /**
     * {@inheritDoc}
     */
    public ClassMatcher getClassMatcher() {
        // Fast path without a lock; initClassMatcher checks again under the lock, so only one
        // matcher is created.
        if (classMatcher == null) {
            initClassMatcher();
        }
        return classMatcher;
    }

    private synchronized ClassMatcher initClassMatcher() {
        if (classMatcher == null) {
            classMatcher = BciEngineFactory.createInstrumentationHook(instrumentation, bciTransformer, getLogger(), this);
        }
        return classMatcher;
    }


    /**
     * {@inheritDoc}
     */
    public long getElapsedTime() {
        return coordinator.getElapsedTime();
    }

    /**
     * {@inheritDoc}
     */
    public void addExclusion(String className) {
        // Exclusions live in the coordinator, which applies them during transformClassBytes.
        this.coordinator.addExcludedClass(className);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeExclusion(String className) {
        return this.coordinator.removeExclusion(className);

    }

    /**
     * {@inheritDoc}
     */
    public AgentStatistics getStatistics() {
        // could be null if not started.
        return infoProvider;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isStarted() {
        // Returns the detail-collection flag set by configure or a property change.
        return detailCollection;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isStopping() {
        boolean b = false;
        // True only when a provider exists, it traces at least one class, and this thread last
        // called stop2; a thread that never called stop2 or start2 reads null and gets false.
        if (infoProvider != null && infoProvider.isTracingEnabledForAnyClass()) {
            final Boolean o = tracingOverride.get();
            b = (o != null ? o : false);
        }
        return b;
    }

    /**
     * {@inheritDoc}
     */
    public void stop2() {
        // Affects only the calling thread; start2 stores false on that same thread.
        tracingOverride.set(TRUE_VALUE);

    }

    /**
     * {@inheritDoc}
     */
    public void start2() {
        tracingOverride.set(FALSE_VALUE);
    }

    private void registerCustomLoaders(Map<String, String> config) {
        for (Map.Entry<String, String> entry : config.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Only values of keys with the strings[33] prefix are taken, the same prefix
            // servicePropertyChanged tests.
            if (key.startsWith(strings[33])) {
                addCustomLoader(value);
            }
        }
    }

    private void addCustomLoader(String customLoader) {
        if (allowedLoaderNames == null) {
            // Created on first use; the HashSet drops duplicate names.
            allowedLoaderNames = new HashSet<String>();
        }
        allowedLoaderNames.add(customLoader);
    }

    public TransformationTracer getTransformationTracer() {
        // double check locking optimization to avoid
        // performance penalty when result is not null
        TransformationTracer result = transformationTracer;
        if (result == null) {
            synchronized (this) {
                result = transformationTracer;
                if (result == null) {
                    // Creates the tracer once with the instrumentation and this engine;
                    // allServicesStarted calls this so the tracer exists early.
                    transformationTracer = result = new TransformationTracer(instrumentation, this);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getIncludedNames() {
        return includedClassNames;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getExcludedNames() {
        return excludedClassNames;
    }

    /**
     * {@inheritDoc}
     */
    public MetricsSink getMetrics() {
        // With bootstrapDisabled set, the first call builds a DefaultBciConfig from the agent
        // context's configuration; otherwise it builds a NoOpBciConfig. The result is cached until
        // the bootstrap property is switched off.
        if (dataCollector == null && bootstrapDisabled) {
            dataCollector = new DefaultBciConfig(agentContext.getConfiguration());
        } else if (dataCollector == null) {
            dataCollector = new NoOpBciConfig();
        }
        return dataCollector;
    }

    /**
     * {@inheritDoc}
     */
    public ClassTransformBatcher getEventHandler() {
        // Double-checked creation on a volatile field, so only one batcher is created even with
        // concurrent first calls.
        if (socketMonitor == null) {
            synchronized (this) {
                if (socketMonitor == null) {
                    socketMonitor = new ClassTransformBatcher(this);
                }
            }
        }
        return socketMonitor;
    }

    private static char[] toObfuscatedChars(String string) {
        char[] cb = string.toCharArray();
        // Returns the literal's characters; only a one-character literal has its character XORed
        // with a fixed mask first.
        if (cb.length == 1) {
            cb[0] ^= '|';
        }
        return cb;
    }

    private static String fromObfuscatedChars(char[] cb) {
        int len = cb.length;
        for (int i = 0; len>i; i++) {
            // XORs each character in place with a character of a fixed five-character key chosen
            // by index modulo 5, then builds and interns the String, so equal results share one
            // instance.
            cb[i] ^= "bp\u0010g|".charAt(i%5);
        }
        return new String(cb).intern();
    }
}
