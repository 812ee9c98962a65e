package com.fenvetra.ee.agent.util;

// A megabyte of heap, allocated by MemoryMonitorThread to put the heap under pressure.
class ChunkBuffer {
	/**
	 * 1024 * 1024 = 1,048,576 bytes, allocated with each instance.
	 */
	final byte[] data = new byte[1024 * 1024];
}
