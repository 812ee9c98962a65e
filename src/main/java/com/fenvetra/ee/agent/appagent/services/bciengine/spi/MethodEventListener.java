/*
 * Callback taking an InstrumentationRule, a String key, an InvocationContext and an int idtask.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface MethodEventListener {

     void onMethodEvent(InstrumentationRule rule, String key, InvocationContext invocationContext, int idtask);
    
}
