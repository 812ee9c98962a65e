package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogger3;

import java.util.List;

/**
 * A further test a match can run on its target, reporting through pooled messages.
 *
 * @param <T> the type of the target
 */
public interface MatchHook<T> {
    /**
     * Returns true when the target passes this further test.
     */
    boolean matches(List<PooledMessage> resources, T target, String filter, String annotation, AgentLogger3 logger,
                    int checkpoint);
}
