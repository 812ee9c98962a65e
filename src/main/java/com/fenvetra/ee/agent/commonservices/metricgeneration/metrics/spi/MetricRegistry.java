/*
 * Declares no methods, so implementing it only marks a type.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

public interface MetricRegistry {
}
