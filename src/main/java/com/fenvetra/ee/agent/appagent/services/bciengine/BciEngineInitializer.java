package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

/**
 * Set up by the engine when it starts: given the engine's configuration, then the engine.
 */
public interface BciEngineInitializer {
    void configure(ConfigData config);

    /**
     * Comes after configure; BootServiceStarter binds the engine's rules here.
     */
    void setEngine(InstrumentationService engine);
}
