/*
 * Base for application-scoped data-gatherer configurations, adding three independent boolean
 * switches to AAppConfigObject: whether to attach to newly discovered BTs, and whether gathering
 * is on for APM and for analytics. All three start false until a setter changes them. Subclasses
 * supply deepCopy, which produces a copy tied to the Application passed in.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.AAppConfigObject;
import com.fenvetra.ee.controller.api.dto.Application;

public abstract class ADataGathererConfig extends AAppConfigObject
{
    private static final long serialVersionUID = 1L;

    private boolean attachToNewDiscoveredBTs;
    private boolean enabledForApm;
    private boolean enabledForAnalytics;

    public boolean isAttachToNewDiscoveredBTs()
    {
        return attachToNewDiscoveredBTs;
    }

    public void setAttachToNewDiscoveredBTs(boolean attachToNewDiscoveredBTs)
    {
        this.attachToNewDiscoveredBTs = attachToNewDiscoveredBTs;
    }

    public boolean isEnabledForApm()
    {
        return enabledForApm;
    }

    public void setEnabledForApm(boolean enabledForApm)
    {
        this.enabledForApm = enabledForApm;
    }

    public boolean isEnabledForAnalytics()
    {
        return enabledForAnalytics;
    }

    public void setEnabledForAnalytics(boolean enabledForAnalytics)
    {
        this.enabledForAnalytics = enabledForAnalytics;
    }

    /** Copies this configuration into a new one that belongs to the given application. */
    public abstract ADataGathererConfig deepCopy(Application application);
}
