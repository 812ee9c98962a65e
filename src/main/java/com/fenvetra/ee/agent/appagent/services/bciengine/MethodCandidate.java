/*
 * Inlining candidate described by its body and descriptor checksums.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface MethodCandidate {
    boolean isInlinable();

    long getBodyChecksum();

    long getDescChecksum();
}
