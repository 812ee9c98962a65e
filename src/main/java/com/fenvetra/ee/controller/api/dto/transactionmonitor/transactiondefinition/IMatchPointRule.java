package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A rule that marks a method as a business-transaction entry point; rules of higher priority are tried first.
 */
public abstract class IMatchPointRule implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 and is not range-checked, so negative priorities are accepted.
     */
    private int priority;

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
}
