/*
 * Holds one WCF scheme name in a final field set by the constructor.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

class WCFNamingSchemeSpec
{
    final String schemeName;

    WCFNamingSchemeSpec(String schemeName)
    {
        this.schemeName = schemeName;
    }
}
