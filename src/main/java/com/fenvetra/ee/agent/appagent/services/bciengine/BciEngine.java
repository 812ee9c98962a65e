package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;

/**
 * The instrumentation service as the engine's handlers name it.
 */
public interface BciEngine extends InstrumentationService {
}
