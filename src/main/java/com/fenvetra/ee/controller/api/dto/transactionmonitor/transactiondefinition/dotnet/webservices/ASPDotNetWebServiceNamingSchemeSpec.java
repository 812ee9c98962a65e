/*
 * Package-private holder of one web-service scheme name, fixed once constructed.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

class ASPDotNetWebServiceNamingSchemeSpec
{
    final String schemeName;

    ASPDotNetWebServiceNamingSchemeSpec(String schemeName)
    {
        this.schemeName = schemeName;
    }
}
