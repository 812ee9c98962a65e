/*
 * Management view of the engine: read-only counters of transformed, loaded, retransformed and
 * failed classes and of bootstrap lookups, switches for detail collection and for disabling the
 * transformer, per-class retransform and trace controls, and the directory that rewritten classes
 * are written to.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The engine's statistics and switches as a management bean shows them.
 */
public interface BCIEngineInfoProviderMBean {
    int getNumberOfTransformedClasses();

    int getNumberOfTransformedMethods();

    int getNumberOfClassesLoaded();

    int getNumberOfClassesRetransformed();

    int getNumberOfValidationFailures();

    int getNumberOfTimedOutTransformations();

    int getNumberOfAbandonedBCIAttempts();

    int getNumberOfFailedRetransforms();

    int getNumberOfBootstrapClassLookups();

    int getNumberOfBootstrapRefreshes();

    int getNumberOfBootstrapClassLoads();

    int getNumberOfBootstrapClassLoadMisses();

    boolean isDetailCollection();

    void setDetailCollection(boolean detailCollection);

    String getTransformedClassNames();

    String getTransformedMethodsForClass(String className);

    boolean isRetransformClassesSupported();

    boolean isSystemExclude(String className);

    boolean isTransformerDisabled();

    void setTransformerDisabled(boolean disabled);

    boolean forceRetransform(String className);

    void traceFor(String className);

    String getBCITraceClasses();

    void removeTraceFor(String className);

    /**
     * Together with setBCIWriteClassDirectory it forms one read-write attribute under the standard
     * MBean naming of getters and setters.
     */
    String getBCIWriteClassDirectory();

    void setBCIWriteClassDirectory(String directory);
}
