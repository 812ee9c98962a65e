/*
 * Declares an empty marker interface; implementing it adds no methods.
 */
package com.fenvetra.ee.util.spi;

public interface TrackedTask {
}
