/*
 * Looks up a layout pattern by appender name in a map that callers can read and replace whole.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.HashMap;
import java.util.Map;

@ProtoSkip(value = true)
public abstract class ALogAppenderConfig implements ILogAppenderConfig {
    private static final long serialVersionUID = 1L;

    /** Layout pattern per appender name. */
    private Map<String, String> appenderPatterns = new HashMap<String, String>();

    /**
     * Returns the live map, so edits through it change later lookups.
     */
    public Map<String, String> getAppenderPatterns() {
        return appenderPatterns;
    }

    public void setAppenderPatterns(Map<String, String> appenderPatterns) {
        this.appenderPatterns = appenderPatterns;
    }

    @Override
    public String getPatternForAppender(String appenderName) {
        // A null map and an unknown appender both give null.
        return appenderPatterns == null ? null : appenderPatterns.get(appenderName);
    }
}
