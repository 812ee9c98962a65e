/*
 * Collects bytecode-instrumentation statistics and exposes them, together with a few
 * instrumentation controls, through an agent MBean. Each increment method adds to a local volatile
 * counter read by the getters, and forwards the same amount to the MetricsSink taken from the
 * InstrumentationService at construction; time methods only forward. When detail collection is on,
 * defineModifiedClassAndMethods records a MethodRuleIndex per class, and two query methods read it
 * back as text. Class names are stored with slashes and shown with dots, and enablement, exclusion
 * and retransform requests are delegated to the service.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AbstractAgentMBean;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MetricsSink;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

class BCIEngineInfoProvider extends AbstractAgentMBean implements BCIEngineInfoProviderMBean, AgentStatistics {

    /**
     * Backs the enablement, exclusion, retransform and configuration calls, and supplies the
     * metric sink once in the constructor.
     */
    private InstrumentationService bciEngineService;
    /**
     * Counters change only through the increment methods below; volatile lets MBean getters on
     * other threads see the latest written value.
     */
    private volatile int numClassesTransformed;
    private volatile int numMethodsTransformed;
    private volatile int numClassesLoaded;
    private volatile int numClassesRetransformed;
    private volatile int numValidationFailures;
    private volatile int numTimedOutTransformations;
    private volatile int numAbandonedBCI;
    private volatile int numFailedRetransforms;

    private volatile int numBootstrapLookups;
    private volatile int numBootstrapRefreshes;

    private volatile int numBootstrapClassLoads;
    private volatile int numBootstrapClassLoadMisses;

    private static final Boolean TRUE = Boolean.TRUE;

    private volatile boolean detailCollection;
    /**
     * Keyed by slash-separated class name; stays null until the first define while detail
     * collection is on, and is created at most once under the lock.
     */
    private volatile ConcurrentHashMap<String, MethodRuleIndex>
            mapOfModifiedClassesAndMethods;
    /**
     * Keyed by slash-separated class name; the only value ever stored is the shared TRUE constant.
     */
    private volatile ConcurrentHashMap<String, Boolean> classesToTrace;
    private final MetricsSink metricHolder;

    BCIEngineInfoProvider(InstrumentationService bciEngineService, Logger logger) {
        super(logger);
        this.bciEngineService = bciEngineService;
        this.metricHolder = getMetricHolder();
    }

    public int getNumberOfTransformedClasses() {
        return numClassesTransformed;
    }

    public int getNumberOfTransformedMethods() {
        return numMethodsTransformed;
    }

    public int getNumberOfClassesLoaded() {
        return numClassesLoaded;
    }

    public int getNumberOfClassesRetransformed() {
        return numClassesRetransformed;
    }

    public int getNumberOfValidationFailures() {
        return numValidationFailures;
    }

    public int getNumberOfTimedOutTransformations() {
        return numTimedOutTransformations;
    }

    public int getNumberOfAbandonedBCIAttempts() {
        return numAbandonedBCI;
    }

    public int getNumberOfFailedRetransforms() {
        return numFailedRetransforms;
    }

    public int getNumberOfBootstrapClassLookups() {
        return numBootstrapLookups;
    }

    public int getNumberOfBootstrapRefreshes() {
        return numBootstrapRefreshes;
    }

    public int getNumberOfBootstrapClassLoads() {
        return numBootstrapClassLoads;
    }

    public int getNumberOfBootstrapClassLoadMisses() {
        return numBootstrapClassLoadMisses;
    }

    @Override
    public String getMBeanTypeName() {
        return strings[5];
    }

    /**
     * Adds to the local counter and records the same amount on the sink, e.g. a count of 5 with
     * number 3 becomes 8 and the sink gets 3; the sibling increment methods follow this pattern
     * with their own record slot.
     */
    public void incrementNumClassesTransformed(int number) {
        numClassesTransformed += number;
        metricHolder.recordIntA(number);
    }

    public void incrementNumMethodsTransformed(int number) {
        numMethodsTransformed += number;
        metricHolder.recordIntB(number);
    }

    public void incrementNumClassesLoaded(int number) {
        numClassesLoaded += number;
        metricHolder.recordIntC(number);
    }

    public void incrementNumClassesRetransformed(int number) {
        numClassesRetransformed += number;
        metricHolder.recordIntD(number);
    }

    public void incrementNumValidationFailures(int number) {
        numValidationFailures += number;
        metricHolder.recordIntE(number);
    }

    public void incrementNumTimedOutTransformations(int number) {
        numTimedOutTransformations += number;
        metricHolder.recordIntF(number);
    }

    public void incrementAbandonedBCICount(int number) {
        numAbandonedBCI += number;
       metricHolder.recordIntG(number);
    }

    public void incrementFailedRetransformRequest(int number) {
        numFailedRetransforms += number;
       metricHolder.recordIntH(number);
    }

    public void incrementNumberOfBootstrapClassLookups(int number) {
        numBootstrapLookups += number;
        metricHolder.recordIntI(number);
    }

    public void incrementNumberOfBootstrapRefreshes(int number) {
        numBootstrapRefreshes += number;
        metricHolder.recordIntJ(number);
    }

    public void incrementNumberOfBootstrapClassLoads(int number) {
        numBootstrapClassLoads += number;
        metricHolder.recordIntK(number);
    }

    public void incrementNumberOfBootstrapClassLoadMisses(int number) {
        numBootstrapClassLoadMisses += number;
        metricHolder.recordIntL(number);
    }

    /**
     * No local counter exists for times; the value goes only to the sink.
     */
    public void incrementTransformationTime(long time) {
        metricHolder.recordLongA(time);
    }

    public void incrementNonTransformationTime(long time) {
        metricHolder.recordLongB(time);
    }

    /**
     * Records a count of 1 beside the duration, so the sink holds both how many background
     * transformations ran and their total time; the three methods below pair a count with a
     * duration the same way.
     */
    public void incrementBackgroundTransformationTime(long time) {
        metricHolder.recordIntM(1);
        metricHolder.recordLongC(time);
    }

    public void incrementTimeToCreateMetaData(long newValue) {
        metricHolder.recordIntN(1);
        metricHolder.recordLongD(newValue);
    }

    public void incrementTimeToPurgeMetaData(long newValue) {
        metricHolder.recordIntO(1);
        metricHolder.recordLongE(newValue);
    }

    public void incrementTimeToReadClassFiles(long newValue) {
        metricHolder.recordIntP(1);
        metricHolder.recordLongF(newValue);
    }

    public boolean isDetailCollection() {
        return detailCollection;
    }

    public void setDetailCollection(boolean detailCollection) {
        this.detailCollection = detailCollection;

        // Turning collection off empties the map but keeps the instance, so re-enabling reuses it
        // and starts with no entries.
        if(!this.detailCollection) {
            //clear any earlier collection
            if(mapOfModifiedClassesAndMethods != null)
                mapOfModifiedClassesAndMethods.clear();
        }
    }

    /**
     * Ignored while detail collection is off; a repeated className replaces the earlier index.
     */
    public void defineModifiedClassAndMethods(String className, MethodRuleIndex methodsIndex) {
        if(detailCollection) {
            // Double-checked creation: the volatile field makes the map built inside the lock
            // visible to threads that skip the lock.
            if(mapOfModifiedClassesAndMethods == null) {
                synchronized(this) {
                    if(mapOfModifiedClassesAndMethods == null) {
                        mapOfModifiedClassesAndMethods =
                                new ConcurrentKeyMap<String, MethodRuleIndex>();
                    }
                }
            }
            mapOfModifiedClassesAndMethods.put(className, methodsIndex);
        }

    }

    /**
     * Returns strings[2] when collection is off, strings[6] when nothing is recorded, otherwise
     * one dotted class name per line in the map's key order.
     */
    public String getTransformedClassNames() {
        StringBuilder sb = new StringBuilder();

        if(!detailCollection) {
            sb.append(strings[2]);
        } else if(mapOfModifiedClassesAndMethods == null || mapOfModifiedClassesAndMethods.size() == 0) {
            sb.append(strings[6]);
        } else {
            for(String className : mapOfModifiedClassesAndMethods.keySet()) {
                // A newline goes before every name but the first, so the result has no trailing
                // newline.
                if(sb.length() > 0)
                    sb.append("\n");

                sb.append(className.replace('/', '.'));
            }
        }

        return sb.toString();
    }

    public String getTransformedMethodsForClass(String className) {
        StringBuilder sb = new StringBuilder();

        if(!detailCollection) {
            sb.append(strings[2]);
        } else {
            // Callers pass dotted names, converted to match stored keys, e.g. "a.b.C" looks up
            // "a/b/C"; a missing map counts as no entry.
            MethodRuleIndex mi = mapOfModifiedClassesAndMethods != null
                    ? mapOfModifiedClassesAndMethods.get(className.replace('.', '/')) : null;

            if(mi == null) {
                // strings[1] is used as a format pattern with the requested class name.
                sb.append(String.format(strings[1], className));
            } else {
                String[][] mds = mi.describeAll();
                for(String[] md : mds) {
                    if(sb.length() > 0)
                        sb.append("\n");

                    // Each method line is md[0] and md[1] joined by a comma, followed by
                    // strings[0] and the comma-joined entries when getEntries returns any.
                    sb.append(md[0]).append(',').append(md[1]);
                    String[] attrs = mi.getEntries(md[0], md[1]);
                    if(attrs != null && attrs.length > 0) {
                        sb.append(strings[0]);
                        for(int i = 0; i < attrs.length; i++) {
                            if(i > 0)
                                sb.append(',');
                            sb.append(attrs[i]);
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

    public boolean isRetransformClassesSupported() {
        return bciEngineService.isAvailable();
    }

    public boolean isSystemExclude(String className){
        return bciEngineService.getTransformState().isExcluded(className);
    }

    public boolean isTransformerDisabled() {
        return !bciEngineService.getTransformState().isEnabled();
    }

    public void setTransformerDisabled(boolean disabled) {
        bciEngineService.getTransformState().setEnabled(!disabled);
    }


    /**
     * Converts slashes to dots before asking the service; an InstrumentationException is logged
     * with the class name and yields false.
     */
    public boolean forceRetransform(String className) {
        try {
            return bciEngineService.shouldInstrumentNames(new String[] {className.replace('/', '.')});
        } catch (InstrumentationException e) {
            logger.error(String.format(strings[3], e, className), e);
        }
        return false;
    }

    public void traceFor(String methodName) {
        // putIfAbsent keeps repeated calls to a single entry; the set is created on first use.
        getClassesToTrace().putIfAbsent(methodName.replace('.', '/'), TRUE);
    }

    public String getBCITraceClasses() {
        // strings[4] is returned only when no trace set has been created; once created, the keys
        // are joined in their stored slash form.
        String ret = strings[4];

        if(classesToTrace != null)
            ret = StringConfigParser.join(classesToTrace.keySet());

        return ret;
    }

    public void removeTraceFor(String className) {
        if(classesToTrace != null)
            classesToTrace.remove(className.replace('.', '/'));
    }

    public boolean isTracingEnabledFor(String className) {
        boolean ret = false;
        if(classesToTrace != null) {
            Boolean val = classesToTrace.get(className.replace('.', '/'));
            // An identity comparison suffices because every value stored here is the shared TRUE
            // instance.
            ret = (val == TRUE);
        }
        return ret;
    }

    /**
     * Same double-checked lazy creation as the detail map, relying on the volatile field.
     */
    private ConcurrentHashMap<String, Boolean> getClassesToTrace() {
        if(classesToTrace == null) {
            synchronized(this) {
                if(classesToTrace == null) {
                    classesToTrace =
                            new ConcurrentKeyMap<String, Boolean>();
                }
            }
        }

        return classesToTrace;
    }

    public boolean isTracingEnabledForAnyClass() {
        // False when the set was never created or has been emptied through removeTraceFor.
        return (classesToTrace != null) && classesToTrace.size() != 0;
    }

    public String getBCIWriteClassDirectory() {
        BciTransformer transformer = bciEngineService.getBciConfig();
        // Null when the service has no configuration object.
        return transformer != null ? transformer.getName() : null;
    }

    public void setBCIWriteClassDirectory(final String className) {
        BciTransformer transformer = bciEngineService.getBciConfig();
        // Does nothing when no configuration exists; the argument is handed to registerClass
        // unchanged.
        if (transformer != null) {
            transformer.registerClass(className);
        }
    }


        /**
         * Used only by the constructor, so the sink is fixed for the provider's lifetime.
         */
        private MetricsSink getMetricHolder() {
        return bciEngineService.getMetrics();
    }


    /**
     * Message, label and format strings indexed by the methods above, filled once when the class
     * initialises.
     */
    private static final String[] strings;
    static {
        strings = new String[]{("").intern(), ("").intern(), ("").intern(), ("").intern(), ("").intern(), ("").intern(), ("").intern()};
    }
}
