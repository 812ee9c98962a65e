package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmAttributeHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmBciTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmClassTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmLoaderProbe;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmValueProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.ClassInfoFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.UnsupportedStubGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.hotspot.HotspotHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkConnectionHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkErrorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkRequestHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkResponseHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkSocketHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.network.NetworkStatsHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ValueProvider;
import com.fenvetra.ee.agent.util.AgentLogger3;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * BciEngineFactory is a factory to create default instances for various classes
 * in the BCI engine
 */
public class BciEngineFactory {

    /**
     * creates the default transformer implementation for the infrastructure
     *
     * @return a ClassTransformer particular to the ASM implementation
     */
    public static ClassTransformer createTransformer() {
        return newTransformer();
    }

    private static ClassTransformer newTransformer() {
        return new AsmClassTransformer();
    }

    /**
     * creates the default class matcher (BciEngineHook) implementation for the infrasture
     *
     * @return a BciEngineHook particular to the ASM implementation
     */
    public static BciEngineHook createClassMatcher() {
        return newClassMatcher();
    }

    private static BciEngineHook newClassMatcher() {
        return ClassInfoFactory.getInstance();
    }

    /**
     * creates the default class matcher (BciEngineHook) with supplied InstrumentationService implementation for the infrasture
     *
     * @return a BciEngineHook particular to the ASM implementation
     */
    public static BciEngineHook createClassMatcherFor(InstrumentationService engine) {
        return newClassMatcherFor(engine);
    }

    private static BciEngineHook newClassMatcherFor(InstrumentationService engine) {
        return ClassInfoFactory.getInstance(engine);
    }

    /**
     * creates the default {@link BciTransformer} implementation given an
     * instrumentation service and an instrumentation engine
     *
     * @param instrumenter the instrumenter for this engine
     * @param engine       the instrumentation engine
     */
    public static BciTransformer createChainedTransformer(
            InstrumentationManager instrumenter, BciEngineService engine) {
        return newChainedTransformer(instrumenter, engine);
    }

    private static BciTransformer newChainedTransformer(
            InstrumentationManager instrumenter, BciEngineService engine) {
        return new AsmBciTransformer(instrumenter, engine);
    }

    /**
     * creates the default {@link ClassMatcher} implementation given a java
     * instrumentation
     */
    public static ClassMatcher createInstrumentationHook(
            Instrumentation instrumentation, ClassFileTransformer transformer,
            AgentLogger3 logger, InstrumentationService engine) {
        return newInstrumentationHook(instrumentation, transformer,
                logger, engine);
    }

    private static ClassMatcher newInstrumentationHook(
            Instrumentation instrumentation, ClassFileTransformer transformer,
            AgentLogger3 logger, InstrumentationService engine) {
        return new AsmClassMatcher(instrumentation, transformer, logger,
                engine);
    }

    /**
     * creates a {@link ValueProvider} implementation particular
     * to the current implementation (ASM).
     *
     * @return a usable ValueProvider
     */
    public static ValueProvider createValueProvider(
            ClassDescriptor currentClass) {
        return newValueProvider(currentClass);
    }

    private static ValueProvider newValueProvider(
            ClassDescriptor currentClass) {
        return new AsmValueProvider(currentClass);
    }

    /**
     * Creates a hotspot handler
     */
    public static BciMarker createHotspotHandler(BciEngine engine) {
        return newHotspotHandler(engine);
    }

    private static BciMarker newHotspotHandler(BciEngine engine) {
        return new HotspotHandler(engine);
    }

    /**
     * Creates a socket handler
     */
    public static BciMarker createNetworkSocketHandler(BciEngine engine) {
        return newNetworkSocketHandler(engine);
    }

    private static BciMarker newNetworkSocketHandler(BciEngine engine) {
        return new NetworkSocketHandler(engine);
    }

    /**
     * Creates a network request handler
     */
    public static BciMarker createNetworkRequestHandler(BciEngine engine) {
        return newNetworkRequestHandler(engine);
    }

    private static BciMarker newNetworkRequestHandler(BciEngine engine) {
        return new NetworkRequestHandler(engine);
    }

    /**
     * Creates a network response handler
     */
    public static BciMarker createNetworkResponseHandler(BciEngine engine) {
        return newNetworkResponseHandler(engine);
    }

    private static BciMarker newNetworkResponseHandler(BciEngine engine) {
        return new NetworkResponseHandler(engine);
    }

    /**
     * Creates a network connection handler
     */
    public static BciMarker createNetworkConnectionHandler(BciEngine engine) {
        return newNetworkConnectionHandler(engine);
    }

    private static BciMarker newNetworkConnectionHandler(BciEngine engine) {
        return new NetworkConnectionHandler(engine);
    }

    /**
     * Creates a network stats handler
     */
    public static BciMarker createNetworkStatsHandler(BciEngine engine) {
        return newNetworkStatsHandler(engine);
    }

    private static BciMarker newNetworkStatsHandler(BciEngine engine) {
        return new NetworkStatsHandler(engine);
    }

    /**
     * Creates a network error handler
     */
    public static BciMarker createNetworkErrorHandler(BciEngine engine) {
        return newNetworkErrorHandler(engine);
    }

    private static BciMarker newNetworkErrorHandler(BciEngine engine) {
        return new NetworkErrorHandler(engine);
    }

    public static LoaderProbe createLoaderProbe() {
        return newLoaderProbe();
    }

    private static LoaderProbe newLoaderProbe() {
        return new AsmLoaderProbe();
    }

    public static AttributeHolder createAttributeHolder(String attrName) {
        return newAttributeHolder(attrName);
    }

    private static AttributeHolder newAttributeHolder(String attrName) {
        return new AsmAttributeHolder(attrName);
    }

    public static ClassLoaderHook createServiceSpec(String className, Class<?> delegateClass) {
        return newServiceSpec(className, delegateClass);
    }

    private static ClassLoaderHook newServiceSpec(String className, Class<?> delegateClass) {
        return new UnsupportedStubGenerator(className,
                delegateClass);
    }
}
