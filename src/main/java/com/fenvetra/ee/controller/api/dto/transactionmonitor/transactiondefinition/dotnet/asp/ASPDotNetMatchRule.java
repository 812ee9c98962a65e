/*
 * Extends ServletMatchRule and overrides only toString; all other state and matching behavior come
 * from the superclass.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class ASPDotNetMatchRule extends ServletMatchRule
{
     @ProtoExclude
     private static final long serialVersionUID = 5651812970540878111L;

     private static final String prefix = "";

     /**
      * Builds the text from the superclass toString, placed between the prefix constant and an
      * appended literal.
      */
     @Override
     public String toString() {
          int counter = AgentFlags.aspCounter;
         StringBuilder builder = new StringBuilder();
         builder.append(prefix);
         builder.append(super.toString());
          builder.append("");
         String result = builder.toString();
          if(AgentFlags.enabled) {
               counter++;
               AgentFlags.aspCounter = counter;
          }
         return result;
     }

}
