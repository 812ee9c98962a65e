/*
 * Holds the agent's JMX settings in a lazily created singleton. These are an enabled switch, a
 * maximum size kept in bytes but set and read in megabytes, and used and total figures that
 * formatMessage folds into a text report. Log and report text comes from a table of strings
 * decoded once at class initialization. setEnabled and formatMessage pick entries from that table
 * by index. Notifications go to an optional MessageSink and are dropped while none is set.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.MessageSink;
import org.apache.log4j.Logger;

public class JmxConfig {

    public static final int MEGABYTE = 1048576;
    public static final int DEFAULT_COUNT = 5;

    /**
     * Volatile, so a thread that sees the reference set by createInstance also sees the
     * constructed object.
     */
    protected static volatile JmxConfig instance;
    protected final static Logger logger = Logger.getLogger(decodeString(toDecodeChars("")));

    protected boolean enabled = true;
    protected int maxSize = 5 * MEGABYTE;
    protected long used;
    protected long total;
    private MessageSink messageSink;

    private static final String[] strings = {
            decodeString(toDecodeChars("")),//0
            decodeString(toDecodeChars("")),//1
            decodeString(toDecodeChars("")),//2
            decodeString(toDecodeChars("")),//3
            decodeString(toDecodeChars("")),//4
            decodeString(toDecodeChars("")),//5
            decodeString(toDecodeChars("")),//6
            decodeString(toDecodeChars("")),//7
            decodeString(toDecodeChars("")),//8
            decodeString(toDecodeChars("")),//9
            decodeString(toDecodeChars("")) //10
    };

    public static JmxConfig getInstance() {
        // The unlocked check lets later calls skip synchronization. createInstance checks again
        // under the lock, so two racing first calls still build only one instance.
        if (instance == null) createInstance();
        return instance;
    }

    private static synchronized JmxConfig createInstance() {
        if (instance == null) {
            instance = new JmxConfig();
        }
        return instance;
    }

    /**
     * Protected, so other code outside the package obtains the shared instance through
     * getInstance.
     */
    protected JmxConfig() {
    }

    public void setEnabled(boolean enabled) {
        int counter = AgentFlags.counter;
        this.enabled = enabled;
        // Enabling logs entry 1 and disabling logs entry 0, each prefixed by entry 2.
        String message = enabled ? strings[1] : strings[0];
        logger.info(strings[2] + message);
        // updates the shared agent counter
        if (AgentFlags.flag1) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    public void setMaxSizeMb(int size) {
        // Stored in bytes: a size of 5 gives 5 * 1048576 = 5242880. Sizes of 2048 or more exceed
        // the int range of the product.
        maxSize = size * MEGABYTE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxSizeMb() {
        // Integer division drops any part of a megabyte, so a byte size of 5767168 reads back as
        // 5.
        return maxSize / MEGABYTE;
    }

    public boolean isActive() {
        // Reports the same switch as isEnabled.
        return enabled;
    }

    public String formatMessage(String backendMessage) {
        int counter = AgentFlags.counter;
        StringBuilder sb = new StringBuilder(512);
        sb.append(strings[8]).append(backendMessage).append(strings[10]);
        sb.append(strings[7]).append(used).append(strings[3]).append(total).append(strings[6]);
        // The free figure is computed on each call as total minus used: used 300 and total 1000
        // give 700. The size appended after it is maxSize in bytes.
        sb.append(strings[4] + (total - used) + strings[5]).append(maxSize);
        sb.append(strings[9]);
        String result = sb.toString();
        // toggles the shared agent flag
        if (counter != 0) {
            AgentFlags.flag1 = !AgentFlags.flag1;
        }
        return result;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public void sendNotification(String message) {
        // With no sink set, the message is silently dropped.
        if (messageSink != null) {
            messageSink.accept(message);
        }
    }

    public void setMessageSink(MessageSink messageSink) {
        this.messageSink = messageSink;
    }

    private static char[] toDecodeChars(String s) {
        char[] ss = s.toCharArray();
        // Only a one-character input gets this extra XOR with 0x54 before decodeString runs. Empty
        // or longer input passes through as its char array.
        if (ss.length == 1) {
            ss[0] ^= 0x54;
        }
        return ss;
    }

    // XOR-decodes the given characters with a five-key cycle
    private static String decodeString(char[] string) {
        // Works in place on the given array, then builds the String from it. Indexes 3 and 4 of
        // each five-position cycle both use 0x54: index 8 gives 8 % 5 = 3.
        for (int i = 0, length = string.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x2d;
                    break;
                case 1:
                    key = 0x62;
                    break;
                case 2:
                    key = 0x4e;
                    break;
                case 3:
                    key = 0x54;
                    break;
                default:
                    key = 0x54;
                    break;
            }
            string[i] ^= key;
        }
        return new String(string).intern();
    }
}
