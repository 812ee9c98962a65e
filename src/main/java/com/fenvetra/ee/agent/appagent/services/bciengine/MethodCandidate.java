package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface MethodCandidate {
    boolean isActive();

    long getStartTime();

    long getElapsedMillis();
}
