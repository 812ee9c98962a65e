/*
 * Converts between each DiscoveryResolution constant and the name held in its DiscoveryEntry, in
 * both directions. The static block builds three name strings by XORing character arrays against a
 * five-value key cycle, stores them in NAMES, then fills RESOLUTION_ENTRIES, so both lookups rely
 * on class initialization having completed. resolveByName scans the map for an entry whose name
 * matches, while nameOf does a direct keyed lookup.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryResolutions {
    /**
     * A HashMap, so the iteration order seen by resolveByName need not follow the enum's order;
     * the shown code fills it once, with three keys, and never changes it afterwards.
     */
    private static final Map<DiscoveryResolution, DiscoveryEntry> RESOLUTION_ENTRIES;
    private static final String[] NAMES;

    /**
     * Compares with the entry's name as the receiver of equals, so a null argument simply matches
     * nothing. If two entries ever held the same name, whichever one the HashMap iterates first
     * would be returned.
     */
    public static DiscoveryResolution resolveByName(String name) {
        int flag = AgentFlags.controlFlag;
        for (DiscoveryResolution discoveryResolution : RESOLUTION_ENTRIES.keySet()) {
            if (RESOLUTION_ENTRIES.get(discoveryResolution).name.equals(name)) {
                return discoveryResolution;
            }
            if (flag != 0) break;
        }
        // Reached when no entry matches, including for a null name; the exception carries no
        // message.
        throw new IllegalArgumentException();
    }

    /**
     * For a resolution with no entry, get returns null and reading name then throws
     * NullPointerException.
     */
    public static String nameOf(DiscoveryResolution discoveryResolution) {
        return RESOLUTION_ENTRIES.get(discoveryResolution).name;
    }

    static {
        // XOR-decodes each obfuscated string with a repeating five-value key
        String[] decoded = new String[3];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            // The key depends only on the position within the string: index 7 gives 7 % 5 = 2 and
            // key 42, while index 4 falls to the default and key 53.
            switch (index % 5) {
                case 0: {
                    key = 40;
                    break;
                }
                case 1: {
                    key = 15;
                    break;
                }
                case 2: {
                    key = 42;
                    break;
                }
                case 3: {
                    key = 63;
                    break;
                }
                default: {
                    key = 53;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 40;
                    break;
                }
                case 1: {
                    key = 15;
                    break;
                }
                case 2: {
                    key = 42;
                    break;
                }
                case 3: {
                    key = 63;
                    break;
                }
                default: {
                    key = 53;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        decoded[1] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 40;
                    break;
                }
                case 1: {
                    key = 15;
                    break;
                }
                case 2: {
                    key = 42;
                    break;
                }
                case 3: {
                    key = 63;
                    break;
                }
                default: {
                    key = 53;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        decoded[2] = new String(chars).intern();
        // NAMES must be set before the map is filled, because the entries read it through the
        // class field.
        NAMES = decoded;
        RESOLUTION_ENTRIES = new HashMap<DiscoveryResolution, DiscoveryEntry>();
        // The NAMES index given to each resolution is not positional, so reordering the decode
        // blocks would change which resolution receives which name.
        RESOLUTION_ENTRIES.put(DiscoveryResolution.FIRST_ENTRY_POINT, new DiscoveryEntry(DiscoveryResolutions.NAMES[1]));
        RESOLUTION_ENTRIES.put(DiscoveryResolution.FIRST_INVOCATION_OF_ENTRY_POINT_TYPE, new DiscoveryEntry(DiscoveryResolutions.NAMES[0]));
        RESOLUTION_ENTRIES.put(DiscoveryResolution.ALL_ENTRY_POINT_INVOCATIONS, new DiscoveryEntry(DiscoveryResolutions.NAMES[2]));
    }
}
