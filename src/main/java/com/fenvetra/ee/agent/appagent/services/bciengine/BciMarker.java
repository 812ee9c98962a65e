package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marker interface.
 */
public interface BciMarker {
}
