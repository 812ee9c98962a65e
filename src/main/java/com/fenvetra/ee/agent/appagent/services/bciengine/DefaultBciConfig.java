package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

/**
 * The engine's counters while bootstrap-class statistics are collected: nothing reads them back, so, like
 * NoOpBciConfig, it keeps none.
 */
class DefaultBciConfig extends NoOpBciConfig {

    /**
     * The config is not read, and every counter is dropped.
     */
    DefaultBciConfig(IConfigManager config) {
    }
}
