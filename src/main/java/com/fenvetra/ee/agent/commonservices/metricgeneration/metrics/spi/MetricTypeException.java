/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

public class MetricTypeException extends Exception {
    public MetricTypeException(String message) {
        super(message);
    }
}
