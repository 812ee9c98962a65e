/*
 * Keeps, in one static map shared by all callers, the set of instrumentation rules registered for
 * each rule file path. Callers add rules per file, query a file's rules, ask whether an
 * interceptor class name is among them, and drop a whole file at once. initialize stores the
 * service context and channel and schedules an instance whose run does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.commonservices.CommonServiceContext;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the instrumentation rules registered per rule file. An instance is scheduled as a
 * periodic task whose run is empty.
 */
public class InterceptorLookup implements ScheduledTask {

	private static final Logger logger;
	public static final int INITIAL_DELAY_MS = 120000;
	public static final int PERIOD_MS = 1800000;

	/**
	 * Static initializers run in textual order, so the static block at the end of the class
	 * replaces this map with a new empty one.
	 */
	private static Map<String, Set<InstrumentationRule>> registry = new ConcurrentHashMap<String, Set<InstrumentationRule>>();

	private static CommonServiceContext configService;
	private static IConfigurationChannel configChannel;

	public static void initialize(CommonServiceContext __commonService, IConfigurationChannel __configChannel) {
		configService = __commonService; 
		configChannel = __configChannel;
		
		// schedule this task periodically
		ConfigurationHolder.getServiceComponent().schedule(new InterceptorLookup(), INITIAL_DELAY_MS, PERIOD_MS, AgentTimeUnit.MILLISECONDS);
		
	}

	/**
	 * The set for a file is created with its first rule. Later rules for the same path are added
	 * to that same set.
	 */
	public static void register(String __configFile, InstrumentationRule __rule) {
		Set<InstrumentationRule> entries = registry.get(__configFile);
		if (entries == null) {
			entries = CollectionUtil.newSet(new InstrumentationRule[0]);
			registry.put(__configFile, entries);
		}
		entries.add(__rule);
	}

	public static Set<InstrumentationRule> getEntries(String __configFile) {
		return registry.get(__configFile);
	}

	/**
	 * Compares the full name from getInterceptorClass. An unknown path or a file with no matching
	 * rule gives false.
	 */
	public static boolean hasTransformer(String __configFile, String __className) {
		Set<InstrumentationRule> entries = registry.get(__configFile);
		if (entries != null) {
			for (InstrumentationRule traceable : entries) {
				if (traceable.getInterceptorClass().getName().equals(__className)) {
					return true;
				}

			}
		}
		return false;
	}

	public static boolean isRegistered(String __rulesetFilePath) {
		return registry.containsKey(__rulesetFilePath);
	}

	public static void unregister(String __rulesetFilePath) {
		registry.remove(__rulesetFilePath);
	}

	public void run() {
	}

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 50;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		logger = Logger.getLogger(new String(chars).intern());
		registry = new ConcurrentHashMap<String, Set<InstrumentationRule>>();

	}

}
