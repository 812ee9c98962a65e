package com.fenvetra.ee.agent.util;

public interface ObjectFactory {

	/**
	 * Creating an object of provided type
	 * 
	 * @param t
	 *            type of created object
	 * @return object of the provided type
	 */
	public Activatable create(Class<Activatable> t);

	public void release(Activatable activatable);
}
