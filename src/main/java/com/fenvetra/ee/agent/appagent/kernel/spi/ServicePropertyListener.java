/*
 * Callback that receives the service name, the property name and the property value.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ServicePropertyListener
{
   void servicePropertyChanged(String serviceName, String propertyName, String propertyValue);
}
