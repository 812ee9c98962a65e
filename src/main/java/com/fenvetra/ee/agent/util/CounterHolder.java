/*
 * Wraps a JavaSpecificCounter, which starts at zero or at a given value, and reports its current
 * value through size().
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.JavaSpecificCounter;

/**
 * A simple counting class.
 */
public class CounterHolder
{
    private JavaSpecificCounter counter;

    public CounterHolder() {
        counter = new JavaSpecificCounter(0);
    }

    public CounterHolder(int startValue) {
        counter = new JavaSpecificCounter(startValue);
    }

    public int size() {
        return counter.get();
    }

}
