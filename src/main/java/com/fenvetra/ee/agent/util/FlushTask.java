/*
 * A scheduled task that checks a bounded buffer each time it runs. When the buffer holds at least
 * its bound, the task formats a message with a BufferReporter timestamp, emits it with the buffer,
 * and then flushes the buffer through the same reporter. Otherwise it drains the buffer. After a
 * drain, and only when AgentFlags.countRuns is set, it writes the shared AgentFlags.runCount as
 * the value it read at entry plus one.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedBuffer;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;

public final class FlushTask implements ScheduledTask {

    private final BufferReporter reporter;
    private final BoundedBuffer buffer;

    public FlushTask(BufferReporter reporter, BoundedBuffer buffer) {
        this.reporter = reporter;
        this.buffer = buffer;
    }

    public void run() {
    	// The count is read before any buffer work, so the write below stores that earlier value
    	// plus one and ignores any change made to the count in between.
    	final int flag = AgentFlags.runCount;
        // Size equal to the bound already counts as full, so a buffer that has just reached its
        // bound is flushed rather than drained.
        if (buffer.size() >= buffer.getBound().value()) {
            String message = String.format(format, BufferReporter.timestamp());
            BufferReporter.emit(reporter, message, buffer);
            BufferReporter.flush(reporter, buffer);
        }
        else {
        	BufferReporter.drain(reporter, buffer);
        	if (AgentFlags.countRuns) {
        		AgentFlags.runCount = flag + 1;
        	}
        }
    }

    private static final String format;

    private static final String[] messages = {
		""
	};

	static {
		// Runs once when the class is initialised, so format is set before any run() can use it.
		format = m(0);
	}

    /**
     * XORs each char of messages[i] with a key chosen by its position modulo 5, then returns the
     * interned result.
     */
    private static String m(int i) {
		char[] chars = messages[i].toCharArray();
		for(int index = 0, length = chars.length; index < length; index++) {
			char c;
			char d = messages[i].charAt(index);
			switch (index % 5) {
				case 0:
					c = 123;
					break;
				case 1:
					c = 70;
					break;
				case 2:
					c = 61;
					break;
				case 3:
					c = 98;
					break;
				default:
					c = 8;
					break;
			}
			d ^= c;
			chars[index] = d;
		}			
		return new String(chars).intern();
	}
}
