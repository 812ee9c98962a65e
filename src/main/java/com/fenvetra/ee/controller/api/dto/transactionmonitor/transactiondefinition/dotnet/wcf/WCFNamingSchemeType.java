/*
 * WCF naming schemes; only SERVICE_NAME_AND_OPERATION_NAME is declared.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

public enum WCFNamingSchemeType
{
    SERVICE_NAME_AND_OPERATION_NAME
}
