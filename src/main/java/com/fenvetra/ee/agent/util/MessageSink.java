/*
 * A callback that receives one string message on each accept call.
 */
package com.fenvetra.ee.agent.util;

public interface MessageSink {

    void accept(String message);

}
