/*
 * Tests agent events and machine events: the summary is derived from the event message, the
 * details map is copied on construction, setting the details replaces them, and equality covers
 * the timestamp, details, error ids and machine id. Each test builds a new details map so that
 * changes in one test cannot affect another.
 */
package com.fenvetra.ee.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

class AgentEventDataTest {

    /**
     * Returns a new map on each call, so two events get maps that are equal but distinct, and the
     * caller can change its own map freely.
     */
    private static Map<String, String> deadlockDetails() {
        Map<String, String> details = new HashMap<String, String>();
        details.put("worker-1", "waits on lock held by worker-2");
        return details;
    }

    /** The event as the deadlock detector builds it. */
    @Test
    void deadlockEventTakesItsSummaryAndACopyOfItsDetails() {
        Map<String, String> details = deadlockDetails();
        // Arguments are the timestamp, severity, event type, details and message.
        AgentEventData event = new AgentEventData(1000L, NotificationSeverity.ERROR, EventType.DEADLOCK, details,
                EventMessage.DEADLOCK);

        // The summary is expected to equal the mapper's formatted text for the message given.
        assertEquals(EventMessageMapper.getInstance().format(EventMessage.DEADLOCK), event.getSummary());
        assertEquals(details, event.getEventDetails());

        // the event keeps its own copy of the details
        details.put("worker-3", "late");
        assertFalse(event.getEventDetails().containsKey("worker-3"));

        // setting the details replaces the ones held, and null clears them
        event.setEventDetails(java.util.Collections.singletonMap("worker-3", "late"));
        assertEquals(java.util.Collections.singletonMap("worker-3", "late"), event.getEventDetails());
        // Null clears the details to an empty map; the getter then returns an empty map rather
        // than null.
        event.setEventDetails(null);
        assertTrue(event.getEventDetails().isEmpty());
    }

    @Test
    void equalEventsHashAlikeAndDifferByEachProperty() {
        AgentEventData a = new AgentEventData(1000L, NotificationSeverity.ERROR, EventType.DEADLOCK, deadlockDetails(),
                EventMessage.DEADLOCK);
        AgentEventData b = new AgentEventData(1000L, NotificationSeverity.ERROR, EventType.DEADLOCK, deadlockDetails(),
                EventMessage.DEADLOCK);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        // Changing only the timestamp breaks equality.
        assertNotEquals(a, new AgentEventData(1001L, NotificationSeverity.ERROR, EventType.DEADLOCK, deadlockDetails(),
                EventMessage.DEADLOCK));
        // Empty details alone make this event unequal to a, so the details are part of equals.
        AgentEventData other = new AgentEventData(1000L, NotificationSeverity.ERROR, EventType.DEADLOCK,
                new HashMap<String, String>(), EventMessage.DEADLOCK);
        assertNotEquals(a, other);
        // Adding an error id to b alone breaks equality, so error ids are compared too.
        b.addErrorID(3L);
        assertNotEquals(a, b);
    }

    @Test
    void machineEventComparesItsMachine() {
        // The last argument, 42, is the machine id.
        MachineEventData one = new MachineEventData(5L, NotificationSeverity.ERROR, EventType.DEADLOCK, deadlockDetails(),
                EventMessage.DEADLOCK, 42L);
        MachineEventData same = new MachineEventData(5L, NotificationSeverity.ERROR, EventType.DEADLOCK,
                deadlockDetails(), EventMessage.DEADLOCK, 42L);
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        // Changing only the machine id breaks equality, so it is part of equals for this subclass.
        same.setMachineID(43L);
        assertNotEquals(one, same);
    }
}
