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
    public void configure(ConfigData config) {
        // the bindings come from the engine's rules, not from its configuration
    }

    public void setEngine(InstrumentationService engine) {
        IInterceptorClassRegistry registry = InterceptorClassRegistryBoot.getRegisteredImplementation();
        // Without a boot-side registry there is nothing to bind into, so the engine goes on
        // without bindings.
        if (registry == null) {
            return;
        }
        try {
            for (InstrumentationRule rule : engine.getTransformState().getSpecs()) {
                // Bound under the interceptor class's full name, the name the delegators look up.
                // Bindings made before a ThreadStackException stay in place.
                registry.bindClass(rule.getInterceptorClass().getName(), rule.getInterceptorClass());
            }
        } catch (ThreadStackException e) {
            // no rules to bind
        }
    }
}
