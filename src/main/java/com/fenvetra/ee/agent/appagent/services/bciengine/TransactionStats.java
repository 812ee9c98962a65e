package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

import java.util.Collections;
import java.util.Map;

/**
 * The engine's configuration as it stood when the engine started.
 */
final class TransactionStats {
    private static volatile Map<String, String> properties = Collections.emptyMap();

    private TransactionStats() {
    }

    static void configure(ServiceContext context, ConfigData config) {
        if (config != null && config.getProperties() != null) {
            properties = config.getProperties();
        }
    }
}
