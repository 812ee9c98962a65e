/*
 * Service contract for the bytecode instrumentation engine, extending ExtendedAgentService. It
 * exposes the engine's collaborators: transformer configuration, rule registry, class matcher,
 * batcher, tracer, statistics, metrics sink, logger, kernel context and the JVM Instrumentation.
 * It also offers lifecycle and state queries, and decision methods that tell a caller whether
 * given classes, class names or method-rule sets should be instrumented. Three of those decisions
 * come in pairs, one plain and one made for a ClassListener. Exclusions can be added and removed
 * while the service runs.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.ExtendedAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformBatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ThreadStackException;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigStore;
import com.fenvetra.ee.agent.util.AgentLogger3;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface InstrumentationService extends ExtendedAgentService {


    BciTransformer getBciConfig();


/**
 * Callers must handle IOException, ClassNotFoundException and UnmodifiableClassException. The last
 * is the JDK's signal that a class cannot be retransformed.
 */
void retransformClass(Class<?> c, Instrumentation instr) throws IOException,  ClassNotFoundException, UnmodifiableClassException ;

    boolean isReady();

   /**
    * Varargs, so a single call can check several classes, and a failed decision surfaces as
    * InstrumentationException.
    */
   boolean shouldInstrumentClasses(Class<?>... names) throws InstrumentationException;

   /**
    * The same check as shouldInstrumentClasses, made on behalf of the given ClassListener. The
    * Names pair below follows the same pattern for class names given as strings.
    */
   boolean shouldInstrumentClassesFor(ClassListener agent, Class<?>... names) throws InstrumentationException;

    boolean shouldInstrumentNames(String... names) throws InstrumentationException;

    boolean shouldInstrumentNamesFor(ClassListener instrumentable, String... names)
            throws InstrumentationException;

   /**
    * Decides from a set of inclusion rules, a set of exclusion rules and a validity flag. The For
    * variant below adds a ClassListener receiver.
    */
   boolean matchesMethodRules(Set<InstrumentationRule> inclusions, Set<InstrumentationRule> exclusions, boolean isValid)
            throws InstrumentationException;

   boolean matchesMethodRulesFor(final ClassListener receiver, Set<InstrumentationRule> inclusions,
                                 Set<InstrumentationRule> exclusion, boolean validation)
            throws InstrumentationException;

    RuleRegistry getTransformState();

    boolean isDetailed();

    boolean isRunning();

    boolean isSuspended();

    boolean isValid();

    boolean isLoaded();

    int getCount();

    void reset();

    void registerClasses(Map<String, Class> nameClass);

    TransactionClassScanner getTransactionMonitor();

    Instrumentation getInstrumentation();

    boolean isAvailable();

    Set<Class> getClassesByName(String name);

    AgentLogger3 getLogger();

    TransactionConfigStore getTransactionService();

    boolean isTracedName(String nameFilter);

    boolean isClassEnabled(Class<?> params);

    void addClassMethods(Class<?> cls, List<InstrumentationRule[]> rules);

    boolean isClassTraced(Class<?> cls);

    boolean isPaused();

    void setEnabled(boolean b);

    ClassMatcher getClassMatcher();

    long getElapsedTime();

    /**
     * Exclusions are given as strings. removeExclusion returns a boolean result that callers can
     * check.
     */
    void addExclusion(String methods);

    boolean removeExclusion(String methods);

    AgentStatistics getStatistics();

    boolean isStarted();

    boolean isStopping();

    /**
     * Lifecycle calls, while isStarted, isStopping, isRunning and isSuspended report the service's
     * state.
     */
    void stop2();

    void start2();

    boolean isLoaderAllowed(ClassLoader cl);

    TransformationTracer getTransformationTracer();

    Set<String> getIncludedNames();

    Set<String> getExcludedNames();

    MetricsSink getMetrics();

    ClassTransformBatcher getEventHandler();

    boolean isCollecting();

    BciEngineHook getAgentContext();

    InstrumentationContext getKernelService();

    /**
     * The only method here that declares ThreadStackException, so every caller of checkClass must
     * handle it.
     */
    boolean checkClass(Class c) throws ThreadStackException;
}
