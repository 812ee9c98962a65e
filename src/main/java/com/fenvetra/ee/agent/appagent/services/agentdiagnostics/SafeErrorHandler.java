/*
 * Contract for reporting an error with its object and log level, and for asking whether reporting
 * already happened.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import org.apache.log4j.Level;

public abstract interface SafeErrorHandler
{
  public abstract void safeHandleError(Object object, Throwable throwable, Level level);

  public abstract boolean safeIsHandleErrorAlreadyCalled();
}
