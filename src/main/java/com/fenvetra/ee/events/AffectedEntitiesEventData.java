/*
 * Extends the agent event payload with a list of affected entities. The constructor passes its
 * five values straight to the matching AgentEventData constructor, so details are copied there and
 * error IDs stay unset.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.List;
import java.util.Map;

@ProtoFile
public class AffectedEntitiesEventData extends AgentEventData implements SingularitySerializable
{
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    public AffectedEntitiesEventData(long timestamp, NotificationSeverity severity, EventType type,
                                     Map<String, String> eventDetails, String summary)
    {
        super(timestamp, severity, type, eventDetails, summary);
    }

    /**
     * Stored as the given reference with no copy. It takes no part in the inherited equals or
     * hashCode, so two events that differ only here compare equal.
     */
    @ProtoField(2)
    private List<EntityDefinition> affectedEntities;

    public List<EntityDefinition> getAffectedEntities() {
        return affectedEntities;
    }

    public void setAffectedEntities(List<EntityDefinition> affectedEntities) {
        this.affectedEntities = affectedEntities;
    }
}
