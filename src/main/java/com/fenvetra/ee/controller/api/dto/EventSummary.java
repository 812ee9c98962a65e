/*
 * Carries one event as a plain record: its type, time, severity and summary text, the affected and
 * triggering entities, correlation keys, read, resolved and archived flags, an end time, a guid, a
 * subtype and typed properties. Three lookup helpers scan the affected-entity and correlation-key
 * arrays in order. Each helper accepts a null array, but it expects every element, and that
 * element's type, to be non-null. The setters store the given arrays and Date objects as
 * references, without copying them.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSummary extends APersistentObject {
    private static final long serialVersionUID = 1L;

    private EventType eventType;
    private Date eventTime;
    private NotificationSeverity severity;
    private String eventSummary;
    private EntityDefinition[] affectedEntities;
    private EventCorrelationKey[] correlationKeys;
    private boolean markedAsRead;
    private boolean markedAsResolved;
    private boolean archived;
    /**
     * Kept as a plain long, unlike the Date in eventTime, and stays 0 until it is set.
     */
    private long endTime;
    private String guid;
    private String subType;
    private TypedNameValuePair[] properties;

    /**
     * Represents the entity on which the event was triggered.
     */
    private EntityDefinition triggeredEntity;

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * Returns the first affected entity whose type equals the argument, or null when nothing
     * matches or the array is null. equals is called on each entity's type, so an entity with a
     * null type throws NullPointerException, while a null argument matches nothing.
     */
    public EntityDefinition getAffectedEntityByEntityType(EntityType entityType) {
        if (getAffectedEntities() != null) {
            for (EntityDefinition entity : getAffectedEntities()) {
                if (entity.getEntityType().equals(entityType)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Collects every key of the given type in array order, and returns an empty array rather than
     * null when the array is null or nothing matches. For keys (A,"1"), (B,"2"), (A,"3") and type
     * A, the result holds the first and third keys.
     */
    public EventCorrelationKey[] getCorrelationKeysByType(EventCorrelationType correlationType) {
        List<EventCorrelationKey> keys = new ArrayList<EventCorrelationKey>();
        if (getCorrelationKeys() != null) {
            for (EventCorrelationKey key : getCorrelationKeys()) {
                if (key.getCorrelationType().equals(correlationType)) {
                    keys.add(key);
                }
            }
        }
        return keys.toArray(new EventCorrelationKey[keys.size()]);
    }

    /**
     * Stops at the first key of the given type, so when several keys share that type only the
     * earliest value is returned. A null result can mean no match, a null array, or a matching key
     * whose value is null.
     */
    public String getCorrelationKeyValueByType(EventCorrelationType correlationType) {
        if (getCorrelationKeys() != null) {
            for (EventCorrelationKey key : getCorrelationKeys()) {
                if (key.getCorrelationType().equals(correlationType)) {
                    return key.getCorrelationValue();
                }
            }
        }
        return null;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public NotificationSeverity getSeverity() {
        return severity;
    }
    
    public void setSeverity(NotificationSeverity severity) {
        this.severity = severity;
    }

    public String getEventSummary() {
        return eventSummary;
    }

    public void setEventSummary(String eventSummary) {
        this.eventSummary = eventSummary;
    }

    public EntityDefinition[] getAffectedEntities() {
        return affectedEntities;
    }

    public void setAffectedEntities(EntityDefinition[] affectedEntities) {
        this.affectedEntities = affectedEntities;
    }

    public EventCorrelationKey[] getCorrelationKeys() {
        return correlationKeys;
    }

    public void setCorrelationKeys(EventCorrelationKey[] correlationKeys) {
        this.correlationKeys = correlationKeys;
    }

    public boolean isMarkedAsRead() {
        return markedAsRead;
    }

    public void setMarkedAsRead(boolean markedAsRead) {
        this.markedAsRead = markedAsRead;
    }

    public boolean isMarkedAsResolved() {
        return markedAsResolved;
    }

    public void setMarkedAsResolved(boolean markedAsResolved) {
        this.markedAsResolved = markedAsResolved;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public EntityDefinition getTriggeredEntity() {
        return triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    public TypedNameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(TypedNameValuePair[] properties) {
        this.properties = properties;
    }
}
