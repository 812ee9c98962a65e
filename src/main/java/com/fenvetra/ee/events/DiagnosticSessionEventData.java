package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtil;

/**
 *  Class that holds data to be serialized (as protos). Is an extension of the AgentEventData class.
 */
@ProtoFile
public class DiagnosticSessionEventData extends AgentEventData implements SingularitySerializable {
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private long[] businessTransactionIds;
    
    /**
     * Constructor for the DiagnosticSessionEventData class, with an empty dictionary.
     * 
     * @param eventID - Long ID number for this event.
     * @param severity - The severity of this event.
     * @param eventType - The type of event.
     * @param summaryMessage - A summary of this event message.
     */
    public DiagnosticSessionEventData(
        long eventID,
        NotificationSeverity severity,
        EventType eventType,
        String summaryMessage,
        long[] businessTransactionIds, long endTime, String guid, String triggeredOperation, EntityDefinition triggeredEntity) {
        super(eventID, severity, eventType, CollectionUtil.<String, String>emptyMap(), summaryMessage);
        super.setEndTime(endTime);
        super.setGuid(guid);
        super.setSubType(triggeredOperation);
        super.setTriggeredEntity(triggeredEntity);
        this.businessTransactionIds = businessTransactionIds;
    }
    
    /**
     * Plain constructor - no arguments;
     */
    public DiagnosticSessionEventData() {
        super();
    }
    
    /**
     * @return the businessTransactionIds
     */
    public long[] getBusinessTransactionIds() {
        return businessTransactionIds;
    }

    /**
     * @param businessTransactionIds the businessTransactionIds to set
     */
    public void setBusinessTransactionIds(long[] businessTransactionIds) {
        this.businessTransactionIds = businessTransactionIds;
    }
}
