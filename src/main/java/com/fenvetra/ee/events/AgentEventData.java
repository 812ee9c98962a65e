/*
 * Models an agent event: timestamp, severity, type, summary, string details, error IDs,
 * correlation entries and several descriptive fields, with ProtoField numbers marking the fields
 * of its proto form. The collection fields start null and are created lazily by the add methods.
 * The details, error-ID and correlation getters hand back CollectionUtil empty collections in
 * place of null. Every constructor except the no-argument one copies the given details through
 * addEventDetails rather than keeping the caller's map. equals and hashCode cover a fixed subset
 * of fields, and toString both renders the event and can flip a shared AgentFlags flag.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.HashUtil;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ProtoFile
public class AgentEventData
        implements SingularitySerializable {
    @ProtoExclude
    private static final long serialVersionUID = 1L;
    @ProtoField(2)
    private long timestamp;
    @ProtoField(13)
    private NotificationSeverity notificationSeverity;
    @ProtoField(3)
    private EventType type;
    @ProtoField(4)
    private String summary;
    @ProtoField(5)
    private Map<String, String> eventDetails = null;
    /**
     * Marked ProtoExclude, so unlike its neighbours it has no proto field number; it also stays
     * out of equals and hashCode but is printed by toString.
     */
    @ProtoExclude
    private Map<String, Object> eventProperties = null;
    @ProtoField(6)
    private Set<Long> errorIDs = null;
    @ProtoField(7)
    private Map<String, EventCorrelationType> correlationMap = null;
    // flag to indicate if event should be archived
    @ProtoField(8)
    private boolean archived;
    @ProtoField(9)
    private long endTime;
    @ProtoField(10)
    private String guid;
    @ProtoField(11)
    private String subType;
    @ProtoField(12)
    private EntityDefinition triggeredEntity;
    @ProtoField(14)
    private List<EntityDefinition> triggeredEntities;
    /**
     * Eight labels filled once by the static block; toString reads every index from 0 to 7.
     */
    private static final String[] LABELS;

    // Decodes the XOR-masked labels used by toString()
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Same positional five-key cycle with this class's own constants; position 3 uses
                // key 94, and position 8 gives 8 % 5 = 3, so also 94.
                switch (pos % 5) {
                    case 0:
                        key = 126;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        LABELS = decoded;
    }

    public AgentEventData() {
    }

    /**
     * Like the five-value constructor but also seeds the error-ID set with one ID. It repeats the
     * assignments instead of chaining, so a change to one constructor must be mirrored in the
     * other.
     */
    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type, Map<String, String> eventDetails, String summary, long errorID) {
        this();
        this.timestamp = timestamp;
        this.notificationSeverity = notificationSeverity;
        this.type = type;
        // Copies the map instead of keeping it, so later changes by the caller do not reach this
        // event; a null map leaves details unset.
        this.addEventDetails(eventDetails);
        this.summary = summary;
        this.addErrorID(errorID);
    }

    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type, Map<String, String> eventDetails, String summary) {
        this();
        this.timestamp = timestamp;
        this.notificationSeverity = notificationSeverity;
        this.type = type;
        this.addEventDetails(eventDetails);
        this.summary = summary;
    }

    /**
     * Turns the message into summary text through the EventMessageMapper singleton before
     * delegating, so the EventMessage itself is not kept.
     */
    public AgentEventData(long timestamp, NotificationSeverity notificationSeverity, EventType type, Map<String, String> eventDetails, EventMessage eventMessage) {
        this(timestamp, notificationSeverity, type, eventDetails, EventMessageMapper.getInstance().format(eventMessage));
    }

    public boolean isArchived() {
        return this.archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void addErrorID(long errorID) {
        if (this.errorIDs == null) {
            // Capacity 1 with load factor 1.0 sizes the set for a single ID; a second distinct ID
            // makes it grow.
            this.errorIDs = new HashSet<Long>(1, 1.0f);
        }
        this.errorIDs.add(errorID);
    }

    /**
     * The argument must be non-null, because both the HashSet copy constructor and addAll throw
     * NullPointerException on null. When the field is null the set is built as a copy; with
     * controlMode zero that copy is the result, otherwise addAll runs over the same IDs, which
     * leaves the set unchanged since a set ignores duplicates.
     */
    public void addErrorID(Set<Long> errorIDs) {
        if (this.errorIDs == null) {
            this.errorIDs = new HashSet<Long>(errorIDs);
            if (AgentFlags.controlMode == 0) {
                return;
            }
        }
        this.errorIDs.addAll(errorIDs);
    }

    /**
     * Returns the stored set itself when present, so changes made by callers affect this event;
     * when no ID was ever added the CollectionUtil empty set comes back instead of null.
     */
    public Set<Long> getErrorIDs() {
        if (this.errorIDs == null) {
            return CollectionUtil.emptySet();
        }
        return this.errorIDs;
    }

    /**
     * Stores the reference as given, with no copy; passing null makes getErrorIDs fall back to the
     * empty set again.
     */
    public void setErrorIDs(Set<Long> errorIDs) {
        this.errorIDs = errorIDs;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public NotificationSeverity getNotificationSeverity() {
        return this.notificationSeverity;
    }

    public void setNotificationSeverity(NotificationSeverity notificationSeverity) {
        this.notificationSeverity = notificationSeverity;
    }

    public EventType getType() {
        return this.type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public Map<String, String> getEventDetails() {
        if (this.eventDetails == null) {
            return CollectionUtil.emptyMap();
        }
        return this.eventDetails;
    }

    /**
     * Replaces rather than merges. The field is cleared first, so the null check below always
     * finds it null and builds a fresh copy; a null argument leaves no details at all.
     */
    public void setEventDetails(Map<String, String> eventDetails) {
        this.eventDetails = null;
        if (eventDetails != null) {
            if (this.eventDetails == null) {
                this.eventDetails = new HashMap<String, String>(eventDetails);
                if (AgentFlags.controlMode == 0) {
                    return;
                }
            }
            this.eventDetails.putAll(eventDetails);
        }
    }

    public void addEventDetail(String key, String value) {
        if (this.eventDetails == null) {
            this.eventDetails = new HashMap<String, String>(1, 1.0f);
        }
        this.eventDetails.put(key, value);
    }

    /**
     * Merges into existing details, with the argument's value winning on a duplicate key; for
     * example existing {a=1} plus {a=2, b=3} gives {a=2, b=3}. When no map exists yet the copy
     * already holds every entry, so the putAll that follows for nonzero controlMode changes
     * nothing.
     */
    public void addEventDetails(Map<String, String> eventDetails) {
        if (eventDetails != null) {
            if (this.eventDetails == null) {
                this.eventDetails = new HashMap<String, String>(eventDetails);
                if (AgentFlags.controlMode == 0) {
                    return;
                }
            }
            this.eventDetails.putAll(eventDetails);
        }
    }

    public String getSummary() {
        return this.summary;
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Map<String, EventCorrelationType> getCorrelationMap() {
        if (this.correlationMap == null) {
            return CollectionUtil.emptyMap();
        }
        return this.correlationMap;
    }

    /**
     * Stores the caller's map itself, so later changes to it show through, and addCorrelationID
     * then writes into that same map.
     */
    public void setCorrelationMap(Map<String, EventCorrelationType> guidToCorrelationTypeMap) {
        this.correlationMap = guidToCorrelationTypeMap;
    }

    /**
     * A repeated guid replaces its earlier correlation type, since the map keeps one value per
     * key.
     */
    public void addCorrelationID(String guid, EventCorrelationType correlationType) {
        if (this.correlationMap == null) {
            this.correlationMap = new HashMap<String, EventCorrelationType>(1, 1.0f);
        }
        this.correlationMap.put(guid, correlationType);
    }

    /**
     * Combines only timestamp, severity, type, details, summary, error IDs and correlation map,
     * matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        // Seed 17 with multiplier 37. A null severity, type or summary skips its whole step,
        // including the multiply, so an event with a null type goes through one fewer factor of
        // 37.
        int hashCode = 17;
        hashCode = 37 * hashCode + HashUtil.hashLong(this.timestamp);
        if (this.notificationSeverity != null) {
            hashCode = 37 * hashCode + EnumUtil.hashEnum(this.notificationSeverity);
        }
        if (this.type != null) {
            hashCode = 37 * hashCode + EnumUtil.hashEnum(this.type);
        }
        // The maps and the set are passed as the raw fields to CollectionUtil helpers, not through
        // the getters.
        hashCode = 37 * hashCode + CollectionUtil.mapHashCode(this.eventDetails);
        if (this.summary != null) {
            hashCode = 37 * hashCode + this.summary.hashCode();
        }
        hashCode = 37 * hashCode + CollectionUtil.collectionHashCode((Collection) this.errorIDs);
        hashCode = 37 * hashCode + CollectionUtil.mapHashCode(this.correlationMap);
        return hashCode;
    }

    /**
     * The instanceof test lets a subclass such as AffectedEntitiesEventData equal a plain
     * AgentEventData with the same core fields. archived, endTime, guid, subType, the triggered
     * entities and event properties are never compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AgentEventData)) {
            return false;
        }
        AgentEventData other = (AgentEventData) obj;
        if (this.getTimestamp() != other.getTimestamp()) {
            return false;
        }
        // Severity and type are compared by reference with !=, so two nulls match.
        if (this.getNotificationSeverity() != other.getNotificationSeverity()) {
            return false;
        }
        if (this.getType() != other.getType()) {
            return false;
        }
        // Going through the getters means a null field is compared as the CollectionUtil empty
        // collection rather than as null.
        if (!CollectionEquality.isEqual(this.getEventDetails(), other.getEventDetails())) {
            return false;
        }
        if (!CollectionEquality.isEqual(this.getSummary(), other.getSummary())) {
            return false;
        }
        if (!CollectionEquality.isEqual(this.getErrorIDs(), other.getErrorIDs())) {
            return false;
        }
        if (!CollectionEquality.isEqual(this.getCorrelationMap(), other.getCorrelationMap())) {
            return false;
        }
        return true;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSubType() {
        return this.subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public EntityDefinition getTriggeredEntity() {
        return this.triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    /**
     * Unlike the details, error-ID and correlation getters, this returns null when unset.
     */
    public List<EntityDefinition> getTriggeredEntities() {
        return this.triggeredEntities;
    }

    public void setTriggeredEntities(List<EntityDefinition> triggeredEntities) {
        this.triggeredEntities = triggeredEntities;
    }

    /**
     * Returns null until set, since no method here creates this map.
     */
    public Map<String, Object> getEventProperties() {
        return this.eventProperties;
    }

    public void setEventProperties(Map<String, Object> eventProperties) {
        this.eventProperties = eventProperties;
    }

    public String toString() {
        // controlMode is read once up front, so the toggle at the end depends on its value when
        // the call began.
        int i = AgentFlags.controlMode;
        StringBuilder sb = new StringBuilder();
        // One field per line, each ending in a newline, in the label order 1, 5, 0, 6, 4, 2, 7, 3.
        // Details, error IDs and correlations are rendered by CollectionUtil from the getters, so
        // unset ones print from the empty substitutes.
        sb.append(LABELS[1]);
        sb.append("");
        sb.append(this.getType());
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[5]);
        sb.append("");
        sb.append(this.getTimestamp());
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[0]);
        sb.append("");
        sb.append(this.getSummary());
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[6]);
        sb.append("");
        sb.append(this.getNotificationSeverity());
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[4]);
        sb.append("");
        sb.append(CollectionUtil.mapToString(this.getEventDetails()));
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[2]);
        sb.append("");
        sb.append(CollectionUtil.collectionToString((Collection) this.getErrorIDs()));
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[7]);
        sb.append("");
        sb.append(CollectionUtil.mapToString(this.getCorrelationMap()));
        sb.append("");
        sb.append("\n");
        sb.append(LABELS[3]);
        sb.append("");
        sb.append(CollectionUtil.mapToString(this.getEventProperties()));
        sb.append("");
        sb.append("\n");
        String returnStr = sb.toString();
        // Each call made while controlMode is nonzero flips the shared AgentFlags.toggleState, so
        // printing an event changes global state, and an even number of such calls leaves it where
        // it started.
        if (i != 0) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
        return returnStr;
    }
}
