/*
 * Describes an exceeded bound as an agent-internal error. The constructor fixes a display name
 * from the bound's name and a description chosen by the bound's policy, and the name and label
 * getters each return one of those two strings. Matching by name and building the error key both
 * go back to the wrapped Bounds.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AbstractErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * Internal Error type describing when a bound has been exceeded.
 */
class BoundsErrorInfo extends AbstractErrorType {

	/**
	 * Kept as well as passed to super because matchesName and getErrorKey read it.
	 */
	Bounds context;
	private final String displayName;
	private final String description;
	
	BoundsErrorInfo(Bounds context) {
		super(context);
		this.context = context;
		BoundsPolicy policy = context.getPolicy();
		this.displayName = TEXTS[3] + context.getName();
		this.description = buildDescription(policy, context);
	}
	
	/**
	 * WARN_IF_BOUND_EXCEEDED selects TEXTS[1] and any other policy selects TEXTS[2]; in either
	 * case TEXTS[0] and the bound's toString are appended after that.
	 */
	private static String buildDescription(BoundsPolicy policy, Bounds bounds){
		StringBuilder builder = new StringBuilder();
		
		if(policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED){
			builder.append(TEXTS[1]);
			
			if (AgentFlags.flag338){
				builder.append(TEXTS[2]);
			}
		} else {
			builder.append(TEXTS[2]);
		}
		
		builder.append(TEXTS[0] + bounds);
		
		return builder.toString();
	}

	@Override
	public ErrorType getErrorType() {
		return ErrorType.AGENT_INTERNAL_ERROR;
	}

	/**
	 * Compares against the bound's toString, not against displayName, so a name lookup must use
	 * the bound's own string form.
	 */
	@Override
	public boolean matchesName(String name) {
		return context.toString().equals(name);
	}

	@Override
	public String getFullName() {
		return displayName;
	}

	@Override
	public String getQualifiedName() {
		return description;
	}

	/**
	 * Creates a new HandleKey from this error and its bound on each call.
	 */
	@Override
	public ErrorKey getErrorKey() {
		return new HandleKey(this, context);
	}

	@Override
	public String getSimpleName() {
		return displayName;
	}

	@Override
	public String getLabel() {
		return description;
	}

	@Override
	public String getDisplayText() {
		return displayName;
	}

	@Override
	public String getShortName() {
		return displayName;
	}
	
	/**
	 * Filled by the four decode methods in the order listed; because it is static, it is set
	 * before any constructor or buildDescription reads it.
	 */
	private final static String[] TEXTS = {decodeDetailPrefix(), decodeWarnText(), decodeFailText(), decodeNamePrefix()};
	
	private static String decodeDetailPrefix(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 85 : n % 5 == 1 ? 73 : n % 5 == 2 ? 16 : n % 5 == 3 ? 17 : 58);
	    }
	    return new String(result).intern();
	  }private static String decodeWarnText(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 85 : n % 5 == 1 ? 73 : n % 5 == 2 ? 16 : n % 5 == 3 ? 17 : 58);
	    }
	    return new String(result).intern();
	  }private static String decodeFailText(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 85 : n % 5 == 1 ? 73 : n % 5 == 2 ? 16 : n % 5 == 3 ? 17 : 58);
	    }
	    return new String(result).intern();
	  }private static String decodeNamePrefix(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 85 : n % 5 == 1 ? 73 : n % 5 == 2 ? 16 : n % 5 == 3 ? 17 : 58);
	    }
	    return new String(result).intern();
	  }

}
