/*
 * Declares no members, so implementing it adds a type but no behavior.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface Marker {
}
