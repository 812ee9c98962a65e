/*
 * Key with varargs values; calling the constructor with only a key gives an empty array.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

class DotNetJMSNamingSchemeEntry
{
     final String key;
     final String[] values;

     DotNetJMSNamingSchemeEntry(String key, String... values)
     {
          this.key = key;
          this.values = values;
     }
}
