/*
 * Holds an array of appender configurations; the getter and setter pass the same array reference,
 * with no copy and no null check.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoSkip(value = true)
public class LogAnalyticsConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;

    private ILogAppenderConfig[] logAppenderConfigs;

    public ILogAppenderConfig[] getLogAppenderConfigs() {
        return logAppenderConfigs;
    }

    public void setLogAppenderConfigs(ILogAppenderConfig[] logAppenderConfigs) {
        this.logAppenderConfigs = logAppenderConfigs;
    }
}
