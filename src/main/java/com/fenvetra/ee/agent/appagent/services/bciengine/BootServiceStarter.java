package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

/**
 * Binds the interceptor classes of the engine's rules in the boot-side registry, where the
 * delegators of the rewritten methods look them up by name.
 */
public class BootServiceStarter implements BciEngineInitializer {
    private ConfigData config;

    public void configure(ConfigData config) {
        this.config = config;
    }

    public void setEngine(InstrumentationService engine) {
        IInterceptorClassRegistry registry = InterceptorClassRegistryBoot.getRegisteredImplementation();
        if (registry == null) {
            return;
        }
        try {
            for (InstrumentationRule rule : engine.getTransformState().getSpecs()) {
                registry.bindClass(rule.getInterceptorClass().getName(), rule.getInterceptorClass());
            }
        } catch (ThreadStackException e) {
            // no rules to bind
        }
    }

    public String toString() {
        return getClass().getSimpleName() + (config == null ? "" : config.getProperties().keySet().toString());
    }
}
