/*
 * Describes agent-internal error types, each identified by a name that serves both as the equality
 * key in AbstractErrorType and as the short and simple name. The label, display text, full and
 * qualified names all return one description, built from a shared prefix plus the name. The error
 * type is always AGENT_INTERNAL_ERROR. The constructor is private, so the only instance is
 * REFLECTION_LOOKUP_MISS, created in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public class AgentInternalError extends AbstractErrorType {
	public static AgentInternalError REFLECTION_LOOKUP_MISS;
	private String name;
	private String description;
	private ErrorKey errorKey;

	private final static String[] strings;

	static {
		strings = new String[] {
				decode(toChars("")),
				decode(toChars("")) };
		// strings must be filled before this line, because the constructor reads strings[0] to
		// build the description.
		REFLECTION_LOOKUP_MISS = new AgentInternalError(strings[1]);
	}

	private static char[] toChars(String str) {
		return str.toCharArray();
	}

	private static String decode(char[] key) {
		for (int cnt = 0, len = key.length; cnt < len; cnt += 1)
			key[cnt] ^= cnt % 5 == 0 ? '.' : cnt % 5 == 1 ? 'm'
					: cnt % 5 == 2 ? 'R' : cnt % 5 == 3 ? '\02' : '\03';
		return new String(key).intern();
	}

	private AgentInternalError(String name) {
		super(name);
		this.name = name;
		this.description = strings[0] + this.name;
		this.errorKey = new ErrorTypeKey(this, name);
	}

	@Override
	public ErrorType getErrorType() {
		return ErrorType.AGENT_INTERNAL_ERROR;
	}

	@Override
	public boolean matchesName(String otherName) {
		return name.equals(otherName);
	}

	@Override
	public String getFullName() {
		return description;
	}

	@Override
	public String getQualifiedName() {
		return description;
	}

	@Override
	public ErrorKey getErrorKey() {
		return errorKey;
	}

	@Override
	public String getSimpleName() {
		return name;
	}

    @Override
    public String getLabel() {
        return description;
    }

	@Override
	public String getDisplayText() {
		return description;
	}

	@Override
	public String getShortName() {
		return name;
	}

}
