package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;

import java.util.HashMap;
import java.util.Map;

public class DotNetJMSNamingScheme
{

     private static final String lookupKey = "";

     /**
      * {@link DotNetJMSNamingSchemeEntry} to be used to store
      * {@link DotNetJMSNamingSchemeType settings by type}.
      *
      * For someone wishing to add an additional entry, see {@link DotNetJMSNamingSchemeEntry}.
      */
     private static final Map<DotNetJMSNamingSchemeType, DotNetJMSNamingSchemeEntry> handlers = new HashMap<DotNetJMSNamingSchemeType, DotNetJMSNamingSchemeEntry>();
     static
     {
          handlers.put(DotNetJMSNamingSchemeType.DESTINATION_NAME, new DotNetJMSNamingSchemeEntry(lookupKey));
     }

     /**
      * Find the {@link DotNetJMSNamingSchemeType} for the naming scheme lookup name.
      *
      * @param lookupKey
      *   The lookup name.
      * @return
      *   The type for the provided lookup name.
      * @throws IllegalArgumentException
      *   If the type could not be found.
      */
     public static DotNetJMSNamingSchemeType findSchemeType(String lookupKey)
     {
          boolean flag = AgentFlags.jmsFlag;
          for(DotNetJMSNamingSchemeType info : handlers.keySet())
          {
               if(handlers.get(info).key.equals(lookupKey))
               {
                    return info;
               }
               if(flag) {
                    AgentFlags.enabled = !AgentFlags.enabled;
                    break;
               }
          }
          throw new IllegalArgumentException();
     }

     /**
      * Get the values of the naming scheme for the specified type.
      *
      * @param type
      *   The scheme type.
      * @return
      *   The values of the naming scheme.
      */
     public static String[] getNames(DotNetJMSNamingSchemeType type)
     {
          return handlers.get(type).values;
     }

     /**
      * Find the value of the naming scheme lookup command for the name of an entry in {@link DotNetJMSNamingSchemeType}.
      *
      * @param name
      *   The name of the entry.
      * @return
      *   The value of the naming scheme.
      */
     public static String lookupName(String name) {
          boolean flag = AgentFlags.jmsFlag;
          DotNetJMSNamingSchemeType type = EnumUtil.valueOf(DotNetJMSNamingSchemeType.class, name);
          String key = handlers.get(type).key;
          if(AgentFlags.enabled) {
               AgentFlags.jmsFlag = !flag;
          }
          return key;
     }

}
