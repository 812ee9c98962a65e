/*
 * Checked exception that keeps a reference to a Thread, so that a description of it (its id, name
 * and formatted current stack) can be logged later. logError writes that description at error
 * level and then drops the thread reference, after which describeThread returns only the default
 * text in MESSAGES[0].
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.StackTraceFormatter;
import org.apache.log4j.Logger;

/**
 * An exception that holds a thread whose stack trace can be logged;
 * the thread reference is cleared once it has been logged.
 */
public class ThreadStackException extends Exception {
    /**
     * Non-final so logError can clear it; it is null after logging or when the exception is
     * constructed with a null thread.
     */
    private Thread thread;
    private static final String[] MESSAGES;

    static {
        // Each format string is recovered by XOR-ing its characters with keys picked by index
        // modulo 5 (index 4 uses 6), then interned; entries 1 to 3 are used with String.format.
        String[] encoded = {"", "", "", ""};
        MESSAGES = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int limit = chars.length;
            for (int ix = 0; limit > ix; ix++) {
                switch (ix % 5) {
                    case 0:
                        chars[ix] ^= 24;
                        break;
                    case 1:
                        chars[ix] ^= 57;
                        break;
                    case 2:
                        chars[ix] ^= 81;
                        break;
                    case 3:
                        chars[ix] ^= 9;
                        break;
                    default:
                        chars[ix] ^= 6;
                        break;
                }
            }
            MESSAGES[n] = new String(chars).intern();
        }
    }

    public ThreadStackException(ErrorDetails message, Thread t) {
        // The ErrorDetails is passed as the single argument to the message template.
        super(String.format(MESSAGES[3], message));
        this.thread = t;
    }

    public void logError(Logger logger) {
        logger.error(describeThread());
        // Cleared after logging, so a second logError call writes only the default text.
        thread = null;
    }

    public String describeThread() {
        String res = MESSAGES[0];
        if (thread != null) {
            // Stack capture runs inside try, so any Throwable raised while reading or formatting
            // the stack becomes a message built from that Throwable instead of escaping logError.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(MESSAGES[2], thread.getId(), thread.getName()));
                sb.append(StackTraceFormatter.format(thread.getStackTrace()));
                res = sb.toString();
            } catch (Throwable e) {
                res = String.format(MESSAGES[1], e);
            }
        }
        return res;
    }

}
