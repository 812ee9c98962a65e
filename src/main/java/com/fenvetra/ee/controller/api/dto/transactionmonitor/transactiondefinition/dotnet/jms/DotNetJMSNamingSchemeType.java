/*
 * Naming schemes for .NET JMS; only DESTINATION_NAME is declared.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

public enum DotNetJMSNamingSchemeType
{
    DESTINATION_NAME
}
