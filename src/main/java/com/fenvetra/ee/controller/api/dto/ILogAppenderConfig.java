/*
 * Contract for appender settings: a pattern looked up by appender name, and a framework name.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoSkip(value = true)
public interface ILogAppenderConfig extends SingularitySerializable {
    public String getPatternForAppender(String appenderName);

    public String getFrameworkName();
}
