/*
 * Single callback that receives the status of a MethodCandidate.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface MethodRegistry {
    void onStatus(MethodCandidate candidate);
}
