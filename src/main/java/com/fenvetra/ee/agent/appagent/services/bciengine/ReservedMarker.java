/*
 * Declares an empty public class that has no fields or methods.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class ReservedMarker {
}
