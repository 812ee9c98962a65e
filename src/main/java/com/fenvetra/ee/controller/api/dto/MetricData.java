/*
 * Holds a metric id with its timeslices, plus static helpers that read the first timeslice's
 * value, each adding a null-safe fallback on top of the one before.
 */
package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

public class MetricData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long metricId;

    private MetricDataTimeslice[] dataTimeslices;

    public long getMetricId()
    {
        return metricId;
    }

    public void setMetricId(long metricId)
    {
        this.metricId = metricId;
    }

    public MetricDataTimeslice[] getDataTimeslices()
    {
        return dataTimeslices;
    }

    public void setDataTimeslices(MetricDataTimeslice[] dataTimeslices)
    {
        this.dataTimeslices = dataTimeslices;
    }

    /**
     * The value of the first timeslice, or null when there is none.
     */
    public static MetricValue getMetricValueForFirstTimeslice(MetricData metricData)
    {
        // Null data, a missing array or an empty one all give null.
        if (metricData == null || metricData.dataTimeslices == null || metricData.dataTimeslices.length == 0)
        {
            return null;
        }
        return metricData.dataTimeslices[0].getMetricValue();
    }

    /**
     * The value of the first timeslice, or an empty value when there is none.
     */
    public static MetricValue getSafeMetricValueForTimeslice(MetricData metricData)
    {
        MetricValue value = getMetricValueForFirstTimeslice(metricData);
        // Falls back to a fresh MetricValue so callers always get an object to read.
        return value == null ? new MetricValue() : value;
    }

    /**
     * Returns the safe lookup's getValue, so missing data yields whatever an empty MetricValue
     * reports.
     */
    public static long getMetricValueForFirstTimeslice(MetricData metricData, boolean useLong)
    {
        return getSafeMetricValueForTimeslice(metricData).getValue();
    }
}
