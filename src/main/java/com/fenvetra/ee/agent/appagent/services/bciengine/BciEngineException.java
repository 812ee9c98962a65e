/*
 * Checked exception that carries only a message and no cause.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BciEngineException extends Exception {
  public BciEngineException(String message) {
    super(message);
  }
}
