package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogger3;

import java.util.List;

/**
 * Base class for match hooks. This class provides a default implementation of MatchHook
 * that always returns false for matching. Subclasses should override this method
 * to implement their own matching logic.
 *
 * @param <T> The type of context to which the match hook applies
 */
public abstract class AbstractMatchHook<T> implements MatchHook<T> {

	public boolean matches(List<PooledMessage> resources, T target, String filter, String annotation, AgentLogger3 logger, int checkpoint) {
		return false;
	}

}
