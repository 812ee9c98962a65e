package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Gives the name of a numeric constant.
 */
public interface NameResolver {
    /**
     * Implementations choose which constants are searched.
     */
    String nameOf(int code);
}
