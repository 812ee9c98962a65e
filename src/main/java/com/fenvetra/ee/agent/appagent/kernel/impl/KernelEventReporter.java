/*
 * Turns every event and notification into one controller call: each overload ends in send, which
 * copies the properties and posts an AgentEventData stamped with the current time. Plain events
 * carry no severity or type and fold their summary into the event name. Notifications pass
 * severity and type through, with the message as summary.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.EventReporter;
import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the kernel's events to the controller link.
 */
public class KernelEventReporter implements EventReporter
{
   private final CommonServiceContext controller;

   KernelEventReporter(CommonServiceContext controller)
   {
      this.controller = controller;
   }

   public CommonServiceContext getMetricReporter()
   {
      return controller;
   }

   public void postEvent(String eventName, Map<String, String> properties, boolean ensureEventisSent)
   {
      postEvent(eventName, properties, null, ensureEventisSent);
   }

   public void postEvent(String eventName, Map<String, String> properties, String summary, boolean ensureEventisSent)
   {
      // The name and summary are joined: event Restart with summary low memory is sent as
      // "Restart: low memory"; a null summary sends the name alone.
      send(null, null, properties, summary == null ? eventName : eventName + ": " + summary);
   }

   public void postEvent(String eventName, Map<String, String> properties)
   {
      postEvent(eventName, properties, null, false);
   }

   public void postEvent(String eventName, Map<String, String> properties, String summary)
   {
      postEvent(eventName, properties, summary, false);
   }

   public void postNotification(String message, NotificationSeverity severity, EventType eventType, Map<String, String> customProperties)
   {
      send(severity, eventType, customProperties, message);
   }

   public void postNotification(String message, NotificationSeverity severity, EventType eventType, Map<String, String> customProperties, String createAlertOnlyOnce)
   {
      send(severity, eventType, customProperties, message);
   }

   private void send(NotificationSeverity severity, EventType type, Map<String, String> properties, String summary)
   {
      // The copy keeps later changes by the caller out of the sent event; a null map becomes an
      // empty one.
      Map<String, String> details = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
      controller.sendEvent(new AgentEventData(System.currentTimeMillis(), severity, type, details, summary));
   }
}
