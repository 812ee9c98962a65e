/*
 * Web-service naming schemes; SERVICE_NAME_AND_OPERATION_NAME is the single constant.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

public enum ASPDotNetWebServiceNamingSchemeType
{
    SERVICE_NAME_AND_OPERATION_NAME
}
