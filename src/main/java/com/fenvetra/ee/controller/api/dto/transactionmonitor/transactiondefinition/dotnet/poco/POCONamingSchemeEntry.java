/*
 * Package-private holder for a single key fixed at construction.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

class POCONamingSchemeEntry
{
     final String key;

     POCONamingSchemeEntry(String key)
     {
          this.key = key;
     }
}
