package com.fenvetra.ee.agent.util;

/**
 * An object an ObjectPool hands out (activate) and takes back (passivate) for reuse.
 */
public interface Activatable {

	boolean isIdle();

	boolean isActive();

	void activate();

	void deactivate();

	boolean isReusable();

	void passivate();
}
