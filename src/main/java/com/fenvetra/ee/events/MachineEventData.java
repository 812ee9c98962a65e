/*
 * Extends AgentEventData with a single machine ID, sent as proto field 2. One constructor takes a
 * ready summary string; the other turns an EventMessage into that string through the
 * EventMessageMapper singleton and then delegates to the first. The equals and hashCode methods
 * add the subtype and the machine ID to the parent's result. toString adds the subtype, when
 * present, and the machine ID, each wrapped in strings unmasked at class load, before the parent's
 * own text.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.HashUtil;

import java.util.Map;

@ProtoFile
public class MachineEventData extends AgentEventData implements SingularitySerializable {

    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private long machineID;

    public MachineEventData(
            long eventID,
            NotificationSeverity severity,
            EventType eventType,
            Map<String, String> dictionary,
            String summaryMessage,
            long machineID) {
        super(eventID, severity, eventType, dictionary, summaryMessage);
        this.machineID = machineID;
        }

    public MachineEventData(
            long eventID,
            NotificationSeverity severity,
            EventType eventType,
            Map<String, String> dictionary,
            EventMessage eventMessage,
            long machineID
        ) {
        // The message is formatted into text here, so only the resulting summary string reaches
        // the parent constructor.
        this(eventID, severity, eventType, dictionary,
                EventMessageMapper.getInstance().format(eventMessage), machineID);
    }

    public MachineEventData() {
        super();
    }

    public long getMachineID() {
        return machineID;
    }

    public void setMachineID(long machineID) {
        this.machineID = machineID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        MachineEventData that = (MachineEventData) o;

        if(this.getSubType() != null) {
            if(!this.getSubType().equals(that.getSubType())) return false;
        }

        // Machine IDs are primitive longs, so == compares their values.
        return that.machineID == this.machineID;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + super.hashCode();
        // The machine ID goes through HashUtil.hashLong before it is folded in with the factor 37.
        result = 37 * result + HashUtil.hashLong(machineID);

        // A null subtype adds no term, so the result stays at 37 * (37 * 17 + parentHash) +
        // machineHash.
        if(getSubType() != null) {
            result = 37 * result + getSubType().hashCode();
        }
        return result;
    }
    private static final String strings[] = {decode(""), //$NON-NLS-1$
                                             decode(""), //$NON-NLS-1$
                                             decode("")}; //$NON-NLS-1$

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles through five values. For example, index 6 gives 6 % 5 = 1 and so
            // uses 34.
            switch (i % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 73;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        // strings[1] closes both the optional subtype part and the machine ID part.
        if(getSubType() != null) {
            b.append(strings[2]).append(getSubType()).append(strings[1]);
        }
        b.append(strings[0]).append(machineID).append(strings[1]);
        return b.toString() + super.toString();
    }
}
