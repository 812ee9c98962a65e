/*
 * Pairs a service name with its ConfigData. Both references are kept as given, with no copying or
 * null checks, and the getters return them unchanged.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * The configuration of one named service.
 */
public class ServiceConfig
{
   private final String serviceName;
   private final ConfigData configData;

   public ServiceConfig(String serviceName, ConfigData configData)
   {
      this.serviceName = serviceName;
      this.configData = configData;
   }

   public String getServiceName()
   {
      return serviceName;
   }

   public ConfigData getConfigData()
   {
      return configData;
   }
}
