/*
 * Servlet rule that adds nothing to IMatchPointRule beyond its own serialVersionUID, so it carries
 * only a priority.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public class ServletMatchRule extends IMatchPointRule
{
    private static final long serialVersionUID = 1L;
}
