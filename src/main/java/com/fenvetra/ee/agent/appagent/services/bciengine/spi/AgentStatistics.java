/*
 * Collects statistics about class transformation work. Int counters cover classes and methods
 * transformed, loaded or retransformed, validation failures, timeouts, abandoned work and
 * bootstrap class lookups. Long accumulators hold the time spent in each phase. Query methods
 * report whether detail collection or tracing is on.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRuleIndex;

public interface AgentStatistics {

    void incrementNumClassesTransformed(int amount);

    void incrementNumMethodsTransformed(int amount);


    void incrementNumClassesLoaded(int amount);

    void incrementNumClassesRetransformed(int amount);

    void incrementNumValidationFailures(int amount);


    void incrementNumTimedOutTransformations(int amount);

    void incrementAbandonedBCICount(int amount);

    void incrementFailedRetransformRequest(int amount);

    void incrementNumberOfBootstrapClassLookups(int amount);

    void incrementNumberOfBootstrapRefreshes(int amount);

    void incrementNumberOfBootstrapClassLoads(int amount);

    void incrementNumberOfBootstrapClassLoadMisses(int amount);


    /**
     * The time methods take a long amount to add, unlike the int counter methods above.
     */
    void incrementTransformationTime(long time);

    void incrementNonTransformationTime(long time);

    void incrementBackgroundTransformationTime(long time);

    void incrementTimeToCreateMetaData(long time);

    void incrementTimeToPurgeMetaData(long time);

    void incrementTimeToReadClassFiles(long time);

    boolean isDetailCollection();

    /**
     * Records which methods of the class named cls were modified, as held in the given
     * MethodRuleIndex.
     */
    void defineModifiedClassAndMethods(String cls, MethodRuleIndex rules);

    /**
     * Checks tracing per name, while isTracingEnabledForAnyClass asks whether any class has
     * tracing on at all.
     */
    boolean isTracingEnabledFor(String name);

    boolean isTracingEnabledForAnyClass();

}
