/*
 * Runs an endless loop that allocates a new ChunkBuffer every 2 ms and holds it only through a
 * WeakReference, so the garbage collector may reclaim each one, while it prints heap usage to
 * standard out. Interruption ends the thread quietly, and any other exception prints a message and
 * its stack trace.
 */
package com.fenvetra.ee.agent.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MemoryMonitorThread extends Thread {
	
	final WorkerThreadHolder source;
	
	MemoryMonitorThread(final WorkerThreadHolder source){
		this.source = source;
	}
	
	@Override
	public void run(){
		try {
			final List<WeakReference<ChunkBuffer>> bufList = new ArrayList<>();
			
			int count = 0;
			
			while (true) {
				// Every 2000 iterations, about 4 seconds plus allocation time, prints total and
				// maximum heap in MiB, so 268435456 bytes shows as 256.0. It also drops references
				// that are already cleared so that the list does not fill with dead entries.
				if (++count>=2000) {
					System.out.println(MESSAGES[1] + Runtime.getRuntime().totalMemory() / (1024 * 1024d) + MESSAGES[0] + Runtime.getRuntime().maxMemory() / (1024 * 1024d));
					count = 0;
					bufList.removeIf(ref -> ref.get() == null);
				}
				
				final WeakReference<ChunkBuffer> buf = new WeakReference<>(new ChunkBuffer());
				bufList.add(buf);
				Thread.sleep(2);
			}
		} catch (Exception e) {
			// An InterruptedException thrown by sleep is the normal stop signal and is not
			// reported.
			if(!(e instanceof InterruptedException)){
				System.out.println(MESSAGES[2]);
				e.printStackTrace();
			}
		}
	}
	
	private static final String[] MESSAGES = {decodeMaxMemoryLabel(), decodeTotalMemoryLabel(), decodeFailureMessage()};
	
	private static String decodeMaxMemoryLabel(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 20 : n % 5 == 1 ? 74 : n % 5 == 2 ? 25 : n % 5 == 3 ? 63 : 123);
	    }
	    return new String(result).intern();
	  }private static String decodeTotalMemoryLabel(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 20 : n % 5 == 1 ? 74 : n % 5 == 2 ? 25 : n % 5 == 3 ? 63 : 123);
	    }
	    return new String(result).intern();
	  }private static String decodeFailureMessage(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 20 : n % 5 == 1 ? 74 : n % 5 == 2 ? 25 : n % 5 == 3 ? 63 : 123);
	    }
	    return new String(result).intern();
	  }
}
