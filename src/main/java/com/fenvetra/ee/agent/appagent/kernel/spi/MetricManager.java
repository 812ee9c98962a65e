/*
 * Contract for obtaining and reporting metrics by name. getMetric resolves a Metric from an
 * aggregator type, a time-rollup type, a cluster-rollup type and a hole-handling type, and it
 * declares three checked exceptions. The report methods take a metric name and a long value, and
 * one overload also sets the aggregation and rollup types explicitly.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricTypeException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public interface MetricManager {
    /**
     * Callers have to handle InvalidMetricException, MetricRegistrationException and
     * MetricTypeException separately or through a common supertype.
     */
    Metric getMetric(String metricName, MetricAggregatorType aggregatorType,
            MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType, MetricHoleHandlingType holeHandlingType)
            throws InvalidMetricException,
            MetricRegistrationException,
            MetricTypeException;

    void reportMetric(String metricName, long value);

    void reportIncrement(String metricName, long value);

    /**
     * Unlike getMetric, this overload takes no hole-handling type.
     */
    void reportMetric(String metricName, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType);

    void reportCurrentValue(String metricName, long value);

    /**
     * Exposes the registry behind these metrics.
     */
    MetricRegistry getMetricRegistry();
}
