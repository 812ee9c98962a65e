/*
 * Package-private pair of a key and its array of values, stored by reference without copying.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

class ASPDotNetNamingSchemeEntry
{
     final String key;
     final String[] values;

     ASPDotNetNamingSchemeEntry(String key, String[] values)
     {
          this.key = key;
          this.values = values;
     }
}
