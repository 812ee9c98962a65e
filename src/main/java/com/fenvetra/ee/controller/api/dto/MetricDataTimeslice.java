/*
 * One time slice of a metric, holding a single value that stays null until set.
 */
package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

public class MetricDataTimeslice implements Serializable
{
    private static final long serialVersionUID = 1L;

    private MetricValue metricValue;

    public MetricValue getMetricValue()
    {
        return metricValue;
    }

    public void setMetricValue(MetricValue metricValue)
    {
        this.metricValue = metricValue;
    }
}
