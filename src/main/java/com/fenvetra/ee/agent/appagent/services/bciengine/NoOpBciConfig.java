/*
 * A metrics sink whose record methods ignore their values, so callers can report counters without
 * checks while nothing is stored or forwarded.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MetricsSink;

/**
 * Drops the engine's counters.
 */
class NoOpBciConfig implements MetricsSink {

    /**
     * Every int and long method has an empty body, so any value, whether negative, zero or very
     * large, is accepted and dropped.
     */
    public void recordIntA(int v) {
    }

    public void recordIntB(int v) {
    }

    public void recordIntC(int v) {
    }

    public void recordLongA(long v) {
    }

    public void recordLongB(long v) {
    }

    public void recordIntD(int v) {
    }

    public void recordIntE(int v) {
    }

    public void recordIntF(int v) {
    }

    public void recordIntG(int v) {
    }

    public void recordIntH(int v) {
    }

    public void recordIntI(int v) {
    }

    public void recordIntJ(int v) {
    }

    public void recordIntK(int v) {
    }

    public void recordIntL(int v) {
    }

    public void recordIntM(int v) {
    }

    public void recordLongC(long v) {
    }

    public void recordIntN(int v) {
    }

    public void recordLongD(long v) {
    }

    public void recordIntO(int v) {
    }

    public void recordLongE(long v) {
    }

    public void recordIntP(int v) {
    }

    public void recordLongF(long v) {
    }
}
