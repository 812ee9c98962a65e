package com.fenvetra.ee.agent.util;

/**
 * Opaque switches read by the class filters of the BCI rules (see AgentFlags).
 */
public class ControlFlags {
    public static int guardCounter = 0;
    public static int constructorCounter = 0;
    public static boolean toggle = false;
}
