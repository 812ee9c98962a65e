package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Naming scheme lookup for .Net POCO.
 */
public class POCONamingScheme
{

     private static final String lookupKey = "";

     /**
      * {@link POCONamingSchemeEntry} to be used to store
      * {@link POCONamingSchemeType settings by type}.
      *
      * For someone wishing to add an additional entry, see {@link POCONamingSchemeEntry}.
      */
     private static final Map<POCONamingSchemeType, POCONamingSchemeEntry> handlers = new HashMap<POCONamingSchemeType, POCONamingSchemeEntry>();
     static
     {
          handlers.put(POCONamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new POCONamingSchemeEntry(lookupKey));
     }

     /**
      * Find the {@link POCONamingSchemeType} for the naming scheme lookup name.
      *
      * @param lookupKey
      *   The lookup name.
      * @return
      *   The type for the provided lookup name.
      * @throws IllegalArgumentException
      *   If the type could not be found.
      */
     public static POCONamingSchemeType findSchemeType(String lookupKey)
     {
          boolean flag = AgentFlags.pocoFlag;
          for(POCONamingSchemeType info : handlers.keySet())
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
      * Find the value of the naming scheme lookup command for the name of an entry in {@link POCONamingSchemeType}.
      *
      * @param name
      *   The name of the entry.
      * @return
      *   The value of the naming scheme.
      */
     public static String lookupName(String name) {
          boolean flag = AgentFlags.pocoFlag;
          POCONamingSchemeType type = EnumUtil.valueOf(POCONamingSchemeType.class, name);
          String key = handlers.get(type).key;
          if(AgentFlags.enabled) {
               AgentFlags.pocoFlag = !flag;
          }
          return key;
     }

     /**
      * Returns the names of the naming scheme; always empty.
      */
     public static String[] getNames() {
          return new String[] {};
     }

}
