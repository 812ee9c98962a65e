/*
 * Remoting naming schemes; SIMPLE_CLASS_NAME_AND_METHOD_NAME is the only constant.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

public enum DotNetRemotingNamingSchemeType
{
    SIMPLE_CLASS_NAME_AND_METHOD_NAME
}
