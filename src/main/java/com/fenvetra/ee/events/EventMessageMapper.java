package com.fenvetra.ee.events;

/**
 * Turns an {@link EventMessage} into the summary text of an event.
 */
public class EventMessageMapper
{
    private static final EventMessageMapper INSTANCE = new EventMessageMapper();

    public static EventMessageMapper getInstance()
    {
        return INSTANCE;
    }

    public String format(EventMessage eventMessage)
    {
        // Null in gives null out; otherwise DEADLOCK gives "DEADLOCK".
        return eventMessage == null ? null : eventMessage.name();
    }
}
