/*
 * EJB types; the enum declares no constants, so only null is assignable.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

public enum EJBType
{
}
