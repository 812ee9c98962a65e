/*
 * Holds named integer constants, several of which come in A/B pairs that share one value.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class StatusCodes {
    /**
     * 2147483647 is Integer.MAX_VALUE, the largest int.
     */
    public static final int MAX_CODE = 2147483647;

    /**
     * The A and B constants of each pair are equal, so comparing a value cannot tell which one was
     * meant.
     */
    public static final int CODE_10000_A = 10000;
    public static final int CODE_10000_B = 10000;

    public static final int CODE_9901_A = 9901;
    public static final int CODE_9901_B = 9901;

    public static final int CODE_9900 = 9900;
    public static final int CODE_9800 = 9800;
    public static final int CODE_9700 = 9700;
    public static final int CODE_6003 = 6003;
    public static final int CODE_6002 = 6002;

    public static final int CODE_6001_A = 6001;
    public static final int CODE_6001_B = 6001;

    public static final int CODE_6000 = 6000;

    public static final int CODE_5000_A = 5000;
    public static final int CODE_5000_B = 5000;

    public static final int CODE_4000 = 4000;

    public static final int CODE_3000 = 3000;

    public static final int CODE_2000 = 2000;
}
