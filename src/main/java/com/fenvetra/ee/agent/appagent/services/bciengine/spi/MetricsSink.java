/*
 * Receives numeric values through 22 record methods, 16 taking an int and 6 taking a long. Nothing
 * in the interface states what each value measures or how a sink stores it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface MetricsSink {

    void recordIntA(int v);

    void recordIntB(int v);

    void recordIntC(int v);

    void recordLongA(long v);

    void recordLongB(long v);

    void recordIntD(int v);

    void recordIntE(int v);

    void recordIntF(int v);

    void recordIntG(int v);

    void recordIntH(int v);

    void recordIntI(int v);

    void recordIntJ(int v);

    void recordIntK(int v);

    void recordIntL(int v);

    void recordIntM(int v);

    void recordLongC(long v);

    void recordIntN(int v);

    void recordLongD(long v);

    void recordIntO(int v);

    void recordLongE(long v);

    void recordIntP(int v);

    void recordLongF(long v);

}
