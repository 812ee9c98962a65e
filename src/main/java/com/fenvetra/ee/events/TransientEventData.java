package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A transient operation session the controller hands back to the agent with a response.
 */
public class TransientEventData implements SingularitySerializable
{
    /**
     * Carries no fields, so an instance serializes as just its class.
     */
    private static final long serialVersionUID = 1L;
}
