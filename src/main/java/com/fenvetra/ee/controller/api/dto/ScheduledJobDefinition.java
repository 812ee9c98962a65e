/*
 * Contract for a scheduled job's description, template flag and running state; running and
 * runningSince have setters only.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Date;

public interface ScheduledJobDefinition
{
    String getDescription();

    void setDescription(String description);

    boolean isTemplate();

    void setTemplate(boolean template);

    void setRunning(boolean running);

    void setRunningSince(Date runningSince);
}
