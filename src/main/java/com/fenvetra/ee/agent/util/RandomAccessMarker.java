/*
 * Marker interface that lets implementers signal fast indexed access, as RandomAccess does.
 */
package com.fenvetra.ee.agent.util;

import java.util.RandomAccess;

public interface RandomAccessMarker extends RandomAccess {
}
