/*
 * Naming-scheme choices; ControllerAction is in mixed case, so valueOf needs that exact spelling.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

public enum ASPDotNetNamingSchemeType
{
    URI,
    ControllerAction
}
