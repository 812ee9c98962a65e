/*
 * Pairs an agent type with an attached entity definition as a serializable key; both start null.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.AgentType;

public class HierarchicalConfigKey implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private AgentType agentType;

    /**
     * Any definition may be set; neither setter checks its argument.
     */
    private EntityDefinition attachedEntity;

    public AgentType getAgentType()
    {
        return agentType;
    }

    public void setAgentType(AgentType agentType)
    {
        this.agentType = agentType;
    }

    public EntityDefinition getAttachedEntity()
    {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity)
    {
        this.attachedEntity = attachedEntity;
    }
}
