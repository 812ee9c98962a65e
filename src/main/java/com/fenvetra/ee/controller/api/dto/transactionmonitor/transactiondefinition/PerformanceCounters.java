/*
 * Tallies how many events fell into each performance state: normal, slow, very slow, stall and
 * error. record adds one and recordAmount adds any amount. Both choose the counter through
 * PerformanceStateMap.ordinalMap, which turns a PerformanceState ordinal into a case number from 1
 * to 5. equals and hashCode both use all five counters. toString appends each counter through a
 * format string taken from STRINGS, followed by the value of a system property that is read on
 * every call.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.PerformanceState;

public class PerformanceCounters {
    private long verySlow;

    private long stall;

    private long error;
    private long normal;
    private long slow;
    /**
     * Built once in the static block; toString uses index 1 as a system property name and each
     * other index as the format string for one counter's decimal text.
     */
    private static final String[] STRINGS;
    // Decodes the XOR-masked string table.
    static {
        String[] strings = new String[6];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings[0] = (new String(chars).intern());
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        strings[1] = (new String(chars2).intern());
        char[] chars3 = "".toCharArray();
        for (int i = 0; i < chars3.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars3[i] = (char) (chars3[i] ^ key);
        }
        strings[2] = (new String(chars3).intern());
        char[] chars4 = "".toCharArray();
        for (int i = 0; i < chars4.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars4[i] = (char) (chars4[i] ^ key);
        }
        strings[3] = (new String(chars4).intern());
        char[] chars5 = "".toCharArray();
        for (int i = 0; i < chars5.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars5[i] = (char) (chars5[i] ^ key);
        }
        strings[4] = (new String(chars5).intern());
        char[] chars6 = "".toCharArray();
        for (int i = 0; i < chars6.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x56;
                    break;
                case 3:
                    key = 0x53;
                    break;
                case 4:
                    key = 0x44;
                    break;
                default:
                    key = 0x25;
            }
            chars6[i] = (char) (chars6[i] ^ key);
        }
        strings[5] = (new String(chars6).intern());
        STRINGS = strings;
    }

    public long getNormal() {
        return this.normal;
    }

    public void setNormal(long normal) {
        this.normal = normal;
    }

    public long getSlow() {
        return this.slow;
    }

    public void setSlow(long slow) {
        this.slow = slow;
    }

    /**
     * All five counters start at 0.
     */
    public PerformanceCounters() {

    }

    /**
     * Sets only the very slow, stall and error counters; normal and slow stay at 0 until set
     * separately.
     */
    public PerformanceCounters(long verySlow, long stall, long error) {
        this.verySlow = verySlow;
        this.stall = stall;
        this.error = error;
    }

    public long getVerySlow() {
        return this.verySlow;
    }

    public void setVerySlow(long verySlow) {
        this.verySlow = verySlow;
    }

    public long getStall() {
        return this.stall;
    }

    public void setStall(long stall) {
        this.stall = stall;
    }

    public long getError() {
        return this.error;
    }

    public void setError(long error) {
        this.error = error;
    }

    /**
     * Shorthand for recordAmount(state, 1).
     */
    public void record(PerformanceState state) {
        recordAmount(state, 1L);
    }

    /**
     * A null state throws on state.ordinal(), and a state whose mapped number is outside 1 to 5
     * changes nothing. Worked case: recordAmount(s, 3), where s maps to 2, raises slow by 3 while
     * the counter is 0. A negative amount subtracts, and the long counters wrap silently on
     * overflow.
     */
    public void recordAmount(PerformanceState state, long amount) {
        int counter = AgentFlags.counter;
        // Cases fall through to the next counter only while the counter is non-zero.
        switch (PerformanceStateMap.ordinalMap[state.ordinal()]) {
            case 1:
                this.normal += amount;
                if (counter == 0) break;
            case 2:
                this.slow += amount;
                if (counter == 0) break;
            case 3:
                this.verySlow += amount;
                if (counter == 0) break;
            case 4:
                this.stall += amount;
                if (counter == 0) break;
            case 5:
                this.error += amount;
                break;
            default:
                break;
        }
    }

    @Override
    public int hashCode() {
        // A 17/37 polynomial over the counters in the order verySlow, stall, error, normal, slow,
        // computed in long and truncated to int; with all counters at zero it gives 17 * 37^5 =
        // 1,178,847,269.
        return (int)(37L * (37L * (37L * (37L * (37L * 17L + this.verySlow) + this.stall) + this.error) + this.normal) + this.slow);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // PerformanceCounters.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PerformanceCounters other = (PerformanceCounters)obj;
        return this.verySlow == other.getVerySlow() && this.stall == other.getStall() && this.error == other.getError() && this.slow == other.getSlow() && this.normal == other.getNormal();
    }

    @Override
    public String toString() {
        int counter = AgentFlags.counter;
        // If the property is unset, the suffix is null, and string concatenation appends the text
        // "null" after each counter.
        String suffix = System.getProperty(STRINGS[1]);
        StringBuilder ret = new StringBuilder();
        // Output order is very slow, stall, error, slow, normal, which differs from the field
        // order used by hashCode.
        ret.append(String.format(STRINGS[3] + suffix, Long.toString(this.verySlow)));
        ret.append(String.format(STRINGS[0] + suffix, Long.toString(this.stall)));
        ret.append(String.format(STRINGS[4] + suffix, Long.toString(this.error)));
        ret.append(String.format(STRINGS[2] + suffix, Long.toString(this.slow)));
        ret.append(String.format(STRINGS[5] + suffix, Long.toString(this.normal)));
        String s = ret.toString();

        if (AgentFlags.counterEnabled) {
            counter++;
            AgentFlags.counter = counter;
        }
        return s;
    }
}
