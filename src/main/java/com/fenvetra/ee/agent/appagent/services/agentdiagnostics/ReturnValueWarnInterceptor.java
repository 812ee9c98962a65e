/*
 * Method interceptor that, after each intercepted call, hands the return value to
 * DiagnosticsManager.trackRegistered or logs a warning. When AgentFlags.controlFlag is zero, a
 * non-null return value is tracked silently. A null return value, or any value while the flag is
 * nonzero, produces a warning built from the execution environment. beforeMethod does nothing, so
 * all work happens when the call returns.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInterceptor;
import org.apache.log4j.Logger;

public class ReturnValueWarnInterceptor extends TransactionInterceptor {
    private static final String[] messages = {
            decode(toChars("")),
            decode(toChars(""))
    };

    public static final String name = decode(toChars(""));
    public static final String description = decode(toChars(""));

    /**
     * Static fields initialize in source order, so messages and the name strings are ready before
     * the logger name is decoded.
     */
    private static Logger logger = Logger.getLogger(decode(toChars("")));

    @Override
    public void beforeMethod(MethodExecutionEnvironment executionEnvironment) {

    }

    @Override
    public void afterMethod(MethodExecutionEnvironment executionEnvironment) {
        Object retObject = executionEnvironment.getReturnValue();
        if (retObject != null) {
            DiagnosticsManager.trackRegistered(retObject);
            if (AgentFlags.controlFlag == 0)
                return;
        }
        // Message order here is 0 then 1 around the environment, the reverse of the order in
        // InvokedObjectWarnInterceptor.
        logger.warn(messages[0] + executionEnvironment + messages[1]);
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
     * One-character input is XORed with 99 first; other lengths are unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 99);
        return chars;
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(char[] chars)
    {
        // Modifies the array it is given instead of a copy and returns the interned string.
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
                    key = 5;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 99;
                    break;
            }
            buffer[pos] = (char)(value ^ key);
        }
        return new String(chars).intern();
    }
}
