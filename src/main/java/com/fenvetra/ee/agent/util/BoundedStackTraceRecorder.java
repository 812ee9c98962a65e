/*
 * Remembers, per bounded-map factory, the first stack frame outside the agent's own packages that
 * recorded it, and, when scheduled, periodically logs each factory whose entry holds items.
 * recordStackTrace fills the shared map and run reads it back. The single instance is created
 * lazily through getInstance.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.CurrentThreadHandle;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundedEntry;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;
import com.fenvetra.ee.util.collections.bounded.StackTraceRecorder;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class BoundedStackTraceRecorder implements ScheduledTask, StackTraceRecorder {

	/**
	 * Decodes its own name rather than using TEXTS, because static fields are set in textual order
	 * and TEXTS is still unassigned at this point.
	 */
	static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

	/**
	 * Initial delay and repeat interval of run, in seconds.
	 */
	private static final long PURGE_PERIOD = 300;

	private static final String ownPackage;

	private static final String boundedPackage;
	
	static {
		ownPackage = getPackageName(BoundedStackTraceRecorder.class);
		boundedPackage = getPackageName(StackTraceRecorder.class);
	}

	/**
	 * When no Package is available, cuts the class name at its last dot, so a.b.C gives a.b.
	 */
	private static String getPackageName(final Class<?> targetClass){

		String result = "";

		final Package targetPackage = targetClass.getPackage();

		if(targetPackage != null){
			result = targetPackage.getName();
		} else {
			final String fqn = targetClass.getName();
			final int dotIndex = fqn.lastIndexOf(0x2e);

			if(dotIndex > 0){
				result = fqn.substring(0, dotIndex);
			}
		}

		return result;
	}

	private static BoundedStackTraceRecorder instance;

	/**
	 * Takes the lock only when no instance exists yet; createInstance checks again under the class
	 * lock, so a second caller in a race reuses the first caller's object.
	 */
	public static final BoundedStackTraceRecorder getInstance(){

		if(instance == null){
			createInstance();
		}

		return instance;
	}

	private static final synchronized BoundedStackTraceRecorder createInstance(){

		if(instance == null){
			instance = new BoundedStackTraceRecorder();
		}

		return instance;

	}
	
	private final ConcurrentMap<BoundedMapFactory, StackTraceElement> stackTraces = new ReferenceHashMap<>();

	/**
	 * Schedules run only when debug logging is on and the boot extension is initialized.
	 */
	private BoundedStackTraceRecorder(){
		if(logger.isDebugEnabled() && JavaAgentBootExtension.isInitialized()){
			ConfigurationHolder.getServiceComponent().schedule(this, PURGE_PERIOD, PURGE_PERIOD, AgentTimeUnit.SECONDS);

			logger.debug(TEXTS[6]);
		}
	}

	@Override
	public void run(){
		for(final Map.Entry<BoundedMapFactory, StackTraceElement> entry:stackTraces.entrySet()){
			final BoundedMapFactory factory = entry.getKey();
			final StackTraceElement frame = entry.getValue();
			
			
			final BoundedEntry boundedEntry = factory.getEntry();
			
			final int entryCount = boundedEntry.getCount();
			// Counts are read when the report runs, so an empty entry is skipped until it holds
			// items again.
			if(entryCount > 0){
				logger.debug(TEXTS[1] + ReflectionUtil.getClassName(boundedEntry.getClass()) + TEXTS[2] + frame.toString() + (factory.getLabel() != null? TEXTS[3] + factory.getLabel() : "") + TEXTS[0] + entryCount + TEXTS[4] + factory.getLimit()
						+ TEXTS[5] + factory.getOwner().toString());
			}

			if(AgentFlags.flag338){
				break;
			}
		}
	}
	
	/**
	 * The stack is walked only while debug logging is enabled.
	 */
	public void recordStackTrace(final BoundedMapFactory factory){
		if(logger.isDebugEnabled()){
			final StackTraceElement[] elements = StackTraces.getStackTrace(new CurrentThreadHandle());
			if(elements != null){
				// Keeps the innermost frame whose class lies outside the TEXTS[7] prefix and
				// outside both skipped packages; a repeat call for the same factory replaces the
				// stored frame.
				for(int i = 0, v = elements.length; i< v; i++){
					final String className = elements[i].getClassName();
					
					if(!className.startsWith(TEXTS[7]) && 
							!className.startsWith(ownPackage) && 
							!className.startsWith(boundedPackage)){
						stackTraces.put(factory, elements[i]);
						break;
					}
					
					if(AgentFlags.flag338){
						break;
					}
				}
			}
		}
	}
	

	private static final char[] toXorChars(final String input){
		final char[] result = input.toCharArray();

		if(result.length == 1){
			result[0] ^= 0x49;
		}

		return result;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * result.
	 */
	private static final String xorDecode(final char[] input){
		for(int i = 0, v = input.length; i< v; i++){
			input[i] ^= (i%5 == 0 ? 21 : i%5 == 1 ? 110 : i%5 == 2 ? 76 : i%5 == 3 ? 125 : 73);
		}

		return new String(input).intern();
	}
	
	private static final String[] TEXTS = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))};
}
