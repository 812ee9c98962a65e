package com.fenvetra.ee.events;

/**
 * The agent's standard event messages; {@link EventMessageMapper} turns one into an event summary.
 */
public enum EventMessage
{
    /**
     * Renaming this changes the summary text, since the mapper uses name().
     */
    DEADLOCK
}
