package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * Uniquely identifies an {@link AbstractErrorType}.
 */
public interface ErrorKey {

	public boolean equals(Object obj);

	public int hashCode();

}
