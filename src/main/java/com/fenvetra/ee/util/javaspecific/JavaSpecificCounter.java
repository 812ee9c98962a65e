/*
 * An int counter backed by one AtomicInteger, so each operation is atomic without locks. increment
 * and decrement return the new value and wrap around at the int limits. get and getCount read the
 * same value, and reset sets it to zero.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.CallCounter;

import java.util.concurrent.atomic.AtomicInteger;

/** An atomic int counter. */
public class JavaSpecificCounter implements CallCounter {
    private final AtomicInteger value;

    public JavaSpecificCounter() {
        this(0);
    }

    public JavaSpecificCounter(final int value) {
        this.value = new AtomicInteger(value);
    }

    public int get() {
        return value.get();
    }

    public void set(final int newValue) {
        value.set(newValue);
    }

    public boolean compareAndSet(final int expect, final int update) {
        return value.compareAndSet(expect, update);
    }

    public int increment() {
        return value.incrementAndGet();
    }

    public int decrement() {
        return value.decrementAndGet();
    }

    public int getCount() {
        return value.get();
    }

    public void reset() {
        value.set(0);
    }

    public String toString() {
        return String.valueOf(value.get());
    }
}
