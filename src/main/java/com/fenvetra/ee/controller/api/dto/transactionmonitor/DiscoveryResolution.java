/*
 * Three choices of how many entry-point invocations discovery resolves, from the first only to
 * all.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum DiscoveryResolution
{
    FIRST_ENTRY_POINT,
    FIRST_INVOCATION_OF_ENTRY_POINT_TYPE,
    ALL_ENTRY_POINT_INVOCATIONS
}
