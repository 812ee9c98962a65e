/*
 * Base for method interceptors: it wraps the subclass hooks beforeMethod and afterMethod with
 * error logging and a boot-service notification, and exposes a Transaction shared by every
 * instance. onMethodBegin and onMethodEnd are final, so subclasses supply only the hooks. Any
 * Throwable from a hook is logged with the interceptor name and the environment instead of being
 * thrown to the instrumented code. getTransaction falls back to the SingletonContextHolder context
 * while the static field is null and caches what it finds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Transaction;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

@Deprecated
public abstract class TransactionInterceptor extends AMethodInterceptor {
	private static Logger LOG;
	private long startTime;
	private BootExtension bootProvider = JavaAgentBootExtension.getInstance();
	protected MonitorContext monitor;
	/**
	 * Static and volatile, so a value stored by setTransaction on one thread is seen by
	 * interceptors on all threads.
	 */
	protected static volatile Transaction transaction;

	private final static String[] messages;

	static {
		messages = new String[] { decode(toChars("")),
				decode(toChars("")) };
		LOG = Logger.getLogger(decode(toChars("")));
	}

	@Override
	public final void onMethodBegin(MethodExecutionEnvironment env) {
		int counterValue = AgentFlags.passCounter;
		try {
			beforeMethod(env);
		} catch (Throwable e) {
			LOG.error(messages[1] + this.getName() + messages[0] + env, e);
		} finally {
			// In finally so the boot service provider is notified after every hook call, including
			// one that threw.
			bootProvider.getBootServiceProvider().afterInterceptorCall(env);
		}
		if (AgentFlags.switchFlag)
			AgentFlags.passCounter = counterValue + 1;
	}

	@Override
	public final void onMethodEnd(MethodExecutionEnvironment env) {
		int counterValue = AgentFlags.passCounter;
		try {
			afterMethod(env);
		} catch (Throwable e) {
			LOG.error(messages[1] + this.getName() + messages[0] + env, e);
		} finally {
			bootProvider.getBootServiceProvider().afterInterceptorCall(env);
		}
		if (counterValue != 0)
			AgentFlags.switchFlag = !AgentFlags.switchFlag;
	}

	public abstract void beforeMethod(MethodExecutionEnvironment env);

	public abstract void afterMethod(MethodExecutionEnvironment env);

	@Override
	public int getPriority() {
		return 4000;
	}

	public static void setTransaction(Transaction max) {
		transaction = max;
	}

	/**
	 * Once the field holds a value, later changes in the context holder are not seen until
	 * setTransaction replaces or clears it.
	 */
	protected static Transaction getTransaction() {
		if (transaction == null)
			transaction = SingletonContextHolder.getInstance().getContext();
		return transaction;
	}

	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x5;
		return chars;
	}

	private static String decode(char[] key) {
		for (int cnt = 0, len = key.length; cnt < len; cnt += 1)
			key[cnt] ^= cnt % 5 == 0 ? 'i' : cnt % 5 == 1 ? 'O'
					: cnt % 5 == 2 ? 'g' : cnt % 5 == 3 ? '\01' : '\05';
		return new String(key).intern();
	}
}
