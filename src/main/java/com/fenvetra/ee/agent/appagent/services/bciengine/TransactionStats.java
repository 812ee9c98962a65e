package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * Where the engine hands its configuration when it starts; nothing reads it back, so none is kept.
 */
final class TransactionStats {

    /**
     * No instances; only the static entry point exists.
     */
    private TransactionStats() {
    }

    /**
     * Does nothing with either argument, so a call has no effect.
     */
    static void configure(ServiceContext context, ConfigData config) {
    }
}
