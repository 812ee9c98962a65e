/*
 * Checked exception of the instrumentation engine whose message is messagePrefix followed by the
 * caller's text; the package-private constructor lets only this package create it. The prefix is
 * built once at class load by decode, which XORs each character with one of five keys picked by
 * index mod 5 and interns the result. Each construction also flips AgentFlags.flag72 when
 * AgentFlags.flag1 is set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentFlags;

/// Exception raised by the bytecode instrumentation engine; the message gets a fixed prefix.
public class BciException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String messagePrefix = decode(""); //$NON-NLS-1$

    BciException(String message) {
        super(messagePrefix + message);
        boolean flag_ = AgentFlags.flag72;
		if(AgentFlags.flag1)
			AgentFlags.flag72 = !flag_;

    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int index = 0; length > index; ++index) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 92;
            }

            // XOR is its own inverse, so running the same key cycle twice gives back the input.
            chars[index] = (char)(chars[index] ^ key);
        }

        return (new String(chars)).intern();
    }
}
