/*
 * Ignores every error it is given and always answers that handling was never called, for places
 * that need a handler that does nothing.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.SafeErrorHandler;
import org.apache.log4j.Level;

/**
 * Do-nothing implementation of SafeErrorHandler
 * 
 * 
 */
class NoOpErrorHandler implements
		SafeErrorHandler {

	public void safeHandleError(Object source, Throwable error, Level level) {
	}

	public boolean safeIsHandleErrorAlreadyCalled() {
		return false;
	}
}
