/*
 * Each run prints a header line, then walks the counters map from TaskStats, reading and zeroing
 * every counter in one atomic step and printing its key and value only when the value was
 * non-zero, so each report covers the counts gathered since the previous run. The printed text
 * comes from the strings table that the static initializer fills once through decode.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

final class CounterReportTask extends TimerTask {

	@Override
    public void run() {
		boolean flag = AgentFlags.flowFlag;
		System.out.println(strings[0]);
        for (Map.Entry<String, AtomicInteger> entry : TaskStats.getCounters().entrySet()) {
            // getAndSet(0) reads and resets in one atomic step, so an increment racing this loop
            // is counted in this report or the next one and is not lost.
            int i = entry.getValue().getAndSet(0);
            if (i != 0) {
            	System.out.println(strings[2] + entry.getKey() + strings[1] + i);
            }
            if (flag)
                break;
        }
	}

    private static final String[] strings;
    static {
        String[] s = new String[3];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        strings = s;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
