/*
 * Callback receiving one string value for each event it is given.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface StringListener
{
   void onEvent(String value);
}
