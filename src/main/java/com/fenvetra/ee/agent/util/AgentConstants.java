package com.fenvetra.ee.agent.util;

public class AgentConstants {
    public static final String primaryName;
    public static final String secondaryName;
    public static final String tertiaryName;
    public static final String quaternaryName;

    static {
        final char[] list1 = "".toCharArray();
        final int length1 = list1.length;
        for (int index = 0; length1 > index; ++index) {
            list1[index] = (char)(list1[index] ^ "+\u001c\r\u0076\u0002".charAt(index % 5));
        }
        quaternaryName = new String(list1).intern();
        final char[] list2 = "".toCharArray();
        final int length2 = list2.length;
        for (int index = 0; length2 > index; ++index) {
            list2[index] = (char)(list2[index] ^ "+\u001c\r\u0076\u0002".charAt(index % 5));
        }
        primaryName = new String(list2).intern();
        final char[] list3 = "".toCharArray();
        final int length3 = list3.length;
        for (int index = 0; length3 > index; ++index) {
            list3[index] = (char)(list3[index] ^ "+\u001c\r\u0076\u0002".charAt(index % 5));
        }
        tertiaryName = new String(list3).intern();
        final char[] list4 = "".toCharArray();
        final int length4 = list4.length;
        for (int index = 0; length4 > index; ++index) {
            list4[index] = (char)(list4[index] ^ "+\u001c\r\u0076\u0002".charAt(index % 5));
        }
        secondaryName = new String(list4).intern();
    }

}
