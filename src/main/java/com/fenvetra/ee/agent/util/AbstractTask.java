package com.fenvetra.ee.agent.util;

/**
 * Basic implementation of a task, supporting activation and deactivation.
 * 
 * 
 */
public abstract class AbstractTask implements
		Activatable {

	/*
	 * Idle state constant.
	 */
	private static final int IDLE_STATE = 1;

	/*
	 * Active state constant.
	 */
	private static final int ACTIVE_STATE = 2;

	/*
	 * The current activation state.
	 */
	private int state;

	@Override
	public boolean isIdle() {
		return state == IDLE_STATE;
	}

	@Override
	public boolean isActive() {
		return state == ACTIVE_STATE;
	}

	@Override
	public void activate() {
		onActivate();
		state = ACTIVE_STATE;
	}

	@Override
	public void deactivate() {
		state = IDLE_STATE;
	}

	public abstract void onActivate();
}
