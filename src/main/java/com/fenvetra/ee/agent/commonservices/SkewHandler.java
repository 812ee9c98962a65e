/*
 * Declares no methods, so implementing it only marks a type.
 */
package com.fenvetra.ee.agent.commonservices;

public interface SkewHandler {
}
