package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * Reports agent events and notifications.
 */
public interface EventReporter {

    public CommonServiceContext getMetricReporter();

    /**
     * Posts an event
     *
     * @param eventName - name of the event to be reported
     * @param properties - properties of the event.
     * @param ensureEventisSent - flag indicating if need to ensure event is sent or not
     */
    void postEvent(String eventName, Map<String, String> properties,boolean ensureEventisSent);

    /**
     * Posts an event
     *
     * @param eventName - name of the event to be reported
     * @param properties - properties of the event.
     * @param summary    - summary of the event
     * @param ensureEventisSent - flag indicating if need to ensure event is sent or not
     */
    void postEvent(String eventName, Map<String, String> properties, String summary,boolean ensureEventisSent);

    /**
     * Posts an event
     *
     * @param eventName - name of the event to be reported
     * @param properties - properties of the event.
     */
    void postEvent(String eventName, Map<String, String> properties);

    /**
     * Posts an event
     *
     * @param eventName - name of the event to be reported
     * @param properties - properties of the event.
     * @param summary    - summary of the event
     */
    void postEvent(String eventName, Map<String, String> properties, String summary);

    /** Sends a notification message with the specified information
     */
    void postNotification(String message, NotificationSeverity severity, EventType eventType, Map<String, String> customProperties);

    /** Sends a notification message with the specified information
     */
    void postNotification(String message, NotificationSeverity severity, EventType eventType, Map<String, String> customProperties, String createAlertOnlyOnce);

}
