package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MetricsSink;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Sums the engine's counters while bootstrap-class statistics are collected.
 */
class DefaultBciConfig implements MetricsSink {
    private final AtomicLongArray totals = new AtomicLongArray(22);

    DefaultBciConfig(IConfigManager config) {
    }

    public void recordIntA(int v) {
        totals.addAndGet(0, v);
    }

    public void recordIntB(int v) {
        totals.addAndGet(1, v);
    }

    public void recordIntC(int v) {
        totals.addAndGet(2, v);
    }

    public void recordLongA(long v) {
        totals.addAndGet(3, v);
    }

    public void recordLongB(long v) {
        totals.addAndGet(4, v);
    }

    public void recordIntD(int v) {
        totals.addAndGet(5, v);
    }

    public void recordIntE(int v) {
        totals.addAndGet(6, v);
    }

    public void recordIntF(int v) {
        totals.addAndGet(7, v);
    }

    public void recordIntG(int v) {
        totals.addAndGet(8, v);
    }

    public void recordIntH(int v) {
        totals.addAndGet(9, v);
    }

    public void recordIntI(int v) {
        totals.addAndGet(10, v);
    }

    public void recordIntJ(int v) {
        totals.addAndGet(11, v);
    }

    public void recordIntK(int v) {
        totals.addAndGet(12, v);
    }

    public void recordIntL(int v) {
        totals.addAndGet(13, v);
    }

    public void recordIntM(int v) {
        totals.addAndGet(14, v);
    }

    public void recordLongC(long v) {
        totals.addAndGet(15, v);
    }

    public void recordIntN(int v) {
        totals.addAndGet(16, v);
    }

    public void recordLongD(long v) {
        totals.addAndGet(17, v);
    }

    public void recordIntO(int v) {
        totals.addAndGet(18, v);
    }

    public void recordLongE(long v) {
        totals.addAndGet(19, v);
    }

    public void recordIntP(int v) {
        totals.addAndGet(20, v);
    }

    public void recordLongF(long v) {
        totals.addAndGet(21, v);
    }
}
