/*
 * Stores the given property map and definition collection as they are, without copying, so later
 * changes made through those references show through the getters. Either may be null;
 * DiagnosticsService checks the properties for null before using them.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Collection;
import java.util.Map;

/**
 * A service's configuration: its properties and its definitions.
 */
public class ConfigData
{
   private final Map<String, String> properties;
   private final Collection<?> definitions;

   public ConfigData(Map<String, String> properties, Collection<?> definitions)
   {
      this.properties = properties;
      this.definitions = definitions;
   }

   public Map<String, String> getProperties()
   {
      return properties;
   }

   public Collection<?> getDefinitions()
   {
      return definitions;
   }
}
