/*
 * Mutable bean holding the settings for judging a request against a threshold: the evaluation
 * type, a standard-deviation factor, a number of minutes for percentage evaluation and a fixed
 * limit in milliseconds. Nothing here checks these values against each other or against the
 * evaluation type; evaluationType starts null and the numbers start at zero.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class RequestThreshold implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private ThresholdEvaluationType evaluationType;
    /**
     * A float, so fractional factors such as 1.5 deviations can be stored.
     */
    private float standardDeviationThreshold;
    private int percentageThresholdEvaluationMinutes;
    private long staticThresholdInMillis;

    public ThresholdEvaluationType getEvaluationType()
    {
        return evaluationType;
    }

    public void setEvaluationType(ThresholdEvaluationType evaluationType)
    {
        this.evaluationType = evaluationType;
    }

    public float getStandardDeviationThreshold()
    {
        return standardDeviationThreshold;
    }

    public void setStandardDeviationThreshold(float standardDeviationThreshold)
    {
        this.standardDeviationThreshold = standardDeviationThreshold;
    }

    public int getPercentageThresholdEvaluationMinutes()
    {
        return percentageThresholdEvaluationMinutes;
    }

    public void setPercentageThresholdEvaluationMinutes(int percentageThresholdEvaluationMinutes)
    {
        this.percentageThresholdEvaluationMinutes = percentageThresholdEvaluationMinutes;
    }

    public long getStaticThresholdInMillis()
    {
        return staticThresholdInMillis;
    }

    public void setStaticThresholdInMillis(long staticThresholdInMillis)
    {
        this.staticThresholdInMillis = staticThresholdInMillis;
    }
}
