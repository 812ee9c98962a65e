package com.fenvetra.ee.agent.util;

/**
 * Default interface for object creation.
 * 
 * 
 */
public interface ObjectProvider {

	/**
	 * Create a {@link com.fenvetra.ee.agent.util.Activatable} object of the specified type.
	 * 
	 * @param t
	 *            type of the created object
	 * 
	 * @return Activatable object of provided type
	 */
	public Activatable create(Class<Activatable> t);
}
