/*
 * Method interceptor that, before each intercepted call, passes the call's target object to
 * DiagnosticsManager.trackCreated or logs a warning. With AgentFlags.controlFlag at zero, a
 * non-null target is tracked silently. A null target, or any target while the flag is nonzero,
 * produces a warning built from two fixed messages around the execution environment. afterMethod
 * does nothing, and name and description are fixed strings returned to the interceptor framework.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInterceptor;
import org.apache.log4j.Logger;

public class InvokedObjectWarnInterceptor extends TransactionInterceptor {
    public static final String description = decode(toChars(""));
    public static final String name = decode(toChars(""));
    private static final String[] messages = {
            decode(toChars("")),
            decode(toChars(""))
    };

    /**
     * Assigned in the static block, which runs after the string fields above have been set, in
     * source order.
     */
    private static Logger logger;

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override
    public void beforeMethod(MethodExecutionEnvironment executionEnvironment) {
        Object invokedObject = executionEnvironment.getInvokedObject();
        if (invokedObject != null) {
            DiagnosticsManager.trackCreated(invokedObject);
            if (AgentFlags.controlFlag == 0) {
                return;
            }
        }
        // Reached when the target is null or the flag is nonzero; the environment sits between
        // messages[1] and messages[0], so its toString supplies the middle text.
        logger.warn(messages[1] + executionEnvironment + messages[0]);
    }

    @Override
    public void afterMethod(MethodExecutionEnvironment executionEnvironment) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * One-character input is XORed with 125 before decode; other lengths pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 125);
        return chars;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(char[] chars)
    {
        // Overwrites the caller's array in place and returns the interned string.
        int length = chars.length;
        for (int index = 0; length > index; index++)
        {
            char[] buffer = chars;
            int pos = index;
            int value = chars[pos];
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 125;
                    break;
            }
            buffer[pos] = (char)(value ^ key);
        }
        return new String(chars).intern();
    }
}
