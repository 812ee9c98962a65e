/*
 * Package-private holder of one scheme name, fixed at construction and never changed.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

class DotNetRemotingNamingSchemeSpec
{
    final String schemeName;

    DotNetRemotingNamingSchemeSpec(String schemeName)
    {
        this.schemeName = schemeName;
    }
}
