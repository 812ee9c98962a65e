package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** 
 * Decides whether an error is reported. If this class returns 'true', the error is reported.
 * Currently every error is accepted.
 */
public class ErrorFilter  {

    /**
     * Decide if an error should be reported. 
     */
    public static boolean accept(Throwable error) {
        return true;
    }
}
