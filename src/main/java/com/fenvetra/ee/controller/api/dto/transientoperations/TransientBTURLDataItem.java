/*
 * Carries a URL together with a node ID, a btId value and a timestamp, plus two session
 * identifiers, as a plain bean that implements ITransientOperationResult. Values are set and read
 * only through the paired accessors, and nothing is validated or derived. toString joins every
 * field, in a fixed order, with label strings built once in the static block.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TransientBTURLDataItem
implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private String url;
    private long nodeId;
    private long btId;
    private long timestamp;
    /**
     * The transient modifier keeps both session identifiers out of default Java serialization, so
     * a deserialized copy has them null until they are set again.
     */
    private transient String transientSessionOpId;
    private transient String transientSessionId;
    /**
     * Filled once by the static block; toString reads indices 0 to 5, so the array needs at least
     * six entries.
     */
    private static final String[] LABELS;

    // Decodes the XOR-masked labels used by toString()
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Each character is XORed with a key picked by its position modulo 5 from five
                // constants; for example position 7 gives 7 % 5 = 2 and so key 27, and the cycle
                // restarts every five characters.
                switch (pos % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 95;
                        break;
                    default:
                        key = 125;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        LABELS = decoded;
    }

    public String getTransientSessionOpId() {
        return this.transientSessionOpId;
    }

    public void setTransientSessionOpId(String transientSessionOpId) {
        this.transientSessionOpId = transientSessionOpId;
    }

    public String getTransientSessionId() {
        return this.transientSessionId;
    }

    public void setTransientSessionId(String transientSessionId) {
        this.transientSessionId = transientSessionId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getBtId() {
        return this.btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Labels are emitted in the order 2, 3, 1, 5, 0, 4 rather than array order. The three string
     * fields are each closed with an apostrophe while the three long fields are not, and a null
     * string field prints as null through StringBuilder.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LABELS[2]);
        sb.append(this.url);
        sb.append('\'');
        sb.append(LABELS[3]);
        sb.append(this.nodeId);
        sb.append(LABELS[1]);
        sb.append(this.btId);
        sb.append(LABELS[5]);
        sb.append(this.timestamp);
        sb.append(LABELS[0]);
        sb.append(this.transientSessionOpId);
        sb.append('\'');
        sb.append(LABELS[4]);
        sb.append(this.transientSessionId);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
