package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;

import java.util.HashMap;
import java.util.Map;

public class ASPDotNetNamingScheme
{

     private static final String lookupStrings[] = { "", "", "",
               "" };

     private static final Map<ASPDotNetNamingSchemeType, ASPDotNetNamingSchemeEntry> handlers = new HashMap<ASPDotNetNamingSchemeType, ASPDotNetNamingSchemeEntry>();
     static
     {
          handlers.put(ASPDotNetNamingSchemeType.URI, new ASPDotNetNamingSchemeEntry(lookupStrings[2],
                    new String[] { lookupStrings[3], lookupStrings[0], }));
          handlers.put(ASPDotNetNamingSchemeType.ControllerAction, new ASPDotNetNamingSchemeEntry(lookupStrings[1], new String[] {}));
     }

     /**
      * Find the {@link ASPDotNetNamingSchemeType} for the naming scheme lookup name.
      *
      * @param lookupKey
      *   The lookup name.
      * @return
      *   The scheme with the provided lookup name.
      * @throws IllegalArgumentException
      *   If the scheme could not be found.
      */
     public static ASPDotNetNamingSchemeType findSchemeType(String lookupKey)
     {
          for(ASPDotNetNamingSchemeType info : handlers.keySet())
          {
               if(handlers.get(info).key.equals(lookupKey))
               {
                    return info;
               }
               else if(AgentFlags.aspCounter != 0) {
                    AgentFlags.enabled = !AgentFlags.enabled;
                    break;
               }
          }
          throw new IllegalArgumentException();
     }

     /**
      * Find the value of the naming scheme lookup command for the name of an entry in {@link ASPDotNetNamingSchemeType}.
      *
      * @param name
      *   The name of the entry.
      * @return
      *   The value of the naming scheme.
      */
     public static String lookupName(String name) {
          ASPDotNetNamingSchemeType info = EnumUtil.valueOf(ASPDotNetNamingSchemeType.class, name);
          return handlers.get(info).key;
     }

}
