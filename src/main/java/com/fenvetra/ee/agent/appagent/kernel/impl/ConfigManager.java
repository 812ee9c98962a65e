/*
 * Loads one properties file from the install directory when constructed and answers every
 * configuration query from that in-memory set. Service lookups select keys by the text before the
 * first dot. Property listeners are served once from those values at registration and are never
 * stored, so nothing here depends on call order beyond construction.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceConfigInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The agent's configuration: a properties file beside the agent's jar. A key "Service.property" configures the
 * service of that name; keys without a service part are node properties. No file means no properties. The file
 * is read once, at start: a listener gets the values set then, and no change after.
 */
public class ConfigManager implements IConfigManager, ServiceConfigInfo
{
   public static final String CONFIG_FILE_NAME = "appagent.properties";

   private static final Logger LOG = Logger.getLogger(ConfigManager.class.getName());

   private final String installDir;
   private final IConfigurationChannel configChannel;
   /**
    * Filled only by the constructor; every later method reads it and none writes it, which is why
    * values never change after start.
    */
   private final Properties properties = new Properties();

   public ConfigManager(String installDir, IConfigurationChannel configChannel)
   {
      this.installDir = installDir;
      this.configChannel = configChannel;
      File file = getAppAgentConfigFileToUse();
      // isFile is false for a missing path or a directory, and then properties stays empty, so
      // every lookup finds nothing.
      if (file.isFile())
      {
         InputStream in = null;
         try
         {
            in = new FileInputStream(file);
            properties.load(in);
         }
         catch (IOException e)
         {
            // A read failure is logged, not thrown, so the kernel still gets a ConfigManager.
            LOG.error("Can't read the agent's configuration " + file, e);
         }
         finally
         {
            // Runs on success and on failure so the stream is not left open; in is still null when
            // FileInputStream itself failed.
            close(in);
         }
      }
   }

   private static void close(InputStream in)
   {
      if (in != null)
      {
         try
         {
            in.close();
         }
         catch (IOException ignore)
         {
         }
      }
   }

   public void initialize(LifeCycleManager lifeCycleManager)
   {
   }

   public IConfigurationChannel getIConfigChannel()
   {
      return configChannel;
   }

   /**
    * @return the properties "serviceName.x" of the file, by x
    */
   public Map<String, String> getServiceProperties(String serviceName)
   {
      Map<String, String> result = new HashMap<String, String>();
      // The trailing dot keeps service Jmx from matching a key such as JmxExtra.port; only keys
      // that begin with Jmx. qualify.
      String prefix = serviceName + ".";
      for (String key : properties.stringPropertyNames())
      {
         if (key.startsWith(prefix))
         {
            // Only the prefix is cut, so Jmx.ssl.port=9443 gives the key ssl.port with value 9443;
            // each call builds a new map, so a caller may change it.
            result.put(key.substring(prefix.length()), properties.getProperty(key));
         }
      }
      return result;
   }

   public ServiceConfig getServiceConfig(String serviceName)
   {
      return new ServiceConfig(serviceName, new ConfigData(getServiceProperties(serviceName), null));
   }

   public ServiceConfigInfo getServiceBootstapInfo()
   {
      return this;
   }

   public Set<String> getServiceNames()
   {
      // TreeSet removes duplicates and sorts, so keys b.x, a.y and a.z give [a, b].
      Set<String> names = new TreeSet<String>();
      for (String key : properties.stringPropertyNames())
      {
         // Only the first dot splits, so a.b.c names service a.
         int dot = key.indexOf('.');
         // dot > 0 drops keys with no dot and keys starting with a dot, whose service part would
         // be empty.
         if (dot > 0)
         {
            names.add(key.substring(0, dot));
         }
      }
      return names;
   }

   public Set<String> getServiceIds()
   {
      return getServiceNames();
   }

   public void shutdown()
   {
   }

   public void registerConfigDataChangeListener(String commaSeparatedFQcns, ConfigDataChangeListener dataChangeListener)
   {
   }

   public void registerConfigPropertyChangeListener(String serviceNames, String propertySetName, ServicePropertyListener servicePropListener)
   {
      // One property name becomes a one-element list for the Collection overload, which does the
      // work.
      registerConfigPropertyChangeListener(serviceNames, Arrays.asList(propertySetName), servicePropListener);
   }

   public void registerConfigPropertyChangeListener(String serviceNames, String[] propertySetName, ServicePropertyListener servicePropListener)
   {
      registerConfigPropertyChangeListener(serviceNames, Arrays.asList(propertySetName), servicePropListener);
   }

   /**
    * Registers the listener and hands it the values the configuration file sets for those services and properties.
    */
   public void registerConfigPropertyChangeListener(String serviceNames, Collection<String> propertySetName, ServicePropertyListener servicePropListener)
   {
      // Null service names or null property names mean no listener call at all.
      if (serviceNames == null || propertySetName == null)
      {
         return;
      }
      // Names are comma-separated and trimmed, so "Jmx, Diag" reads both Jmx and Diag.
      for (String serviceName : serviceNames.split(","))
      {
         Map<String, String> serviceProperties = getServiceProperties(serviceName.trim());
         for (String propertyName : propertySetName)
         {
            String value = serviceProperties.get(propertyName);
            // Properties absent from the file are skipped rather than passed as null, so the
            // listener hears only values that are set.
            if (value != null)
            {
               // Each call is guarded on its own, so one failing property is logged and the rest
               // are still delivered.
               try
               {
                  servicePropListener.servicePropertyChanged(serviceName.trim(), propertyName, value);
               }
               catch (Throwable t)
               {
                  LOG.error("Property " + serviceName + "." + propertyName + " not applied", t);
               }
            }
         }
      }
   }

   public void registerAgentXMLConfigChangeListener(String serviceNames, ConfigurationListener configurationListener)
   {
   }

   public void registerConfigFileChange(String serviceName, MetricListener metricListener)
   {
   }

   public void registerConfigPropertyChangeListener(Object handler)
   {
   }

   /**
    * Looks up the full key, so a service-qualified key such as Jmx.port is returned here too; null
    * when absent.
    */
   public String getNodeProperty(String name)
   {
      return properties.getProperty(name);
   }

   public File getAppAgentConfigFileToUse()
   {
      return new File(installDir, CONFIG_FILE_NAME);
   }

   public String getAgentRuntimeDir()
   {
      return installDir;
   }
}
