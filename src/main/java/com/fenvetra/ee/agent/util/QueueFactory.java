package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Enables a queue implementation to be used by all agent components.
 * 
 */
public class QueueFactory {

	/**
	 * Create a bounded queue with a known maximum size
	 * 
	 * @param <T>
	 *            element type of the queue
	 * @param maxSize
	 *            the maximum size of the queue
	 * 
	 * @param queueFullAlertMessage
	 *            the message for the alert
	 * 
	 * @param buOfConcern
	 *            passed on to the queue
	 * 
	 * @param reportApp
	 *            passed on to the queue
	 * 
	 * @return a new bounded queue
	 */
	public static <T> ConcurrentLinkedQueue<T> newQueue(int maxSize, String queueFullAlertMessage, String buOfConcern,
			TransactionContext reportApp) {
		return new BoundedQueue<T>(maxSize, queueFullAlertMessage, buOfConcern, reportApp);
	}

}
