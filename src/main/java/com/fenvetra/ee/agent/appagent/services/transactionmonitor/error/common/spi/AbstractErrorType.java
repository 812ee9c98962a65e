package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorTypeDescriptor;
import com.fenvetra.ee.util.javaspecific.LongCounter;
import com.fenvetra.ee.util.spi.ClockSource;

public abstract class AbstractErrorType implements ErrorTypeDescriptor {
    private final Object key;
    private final ClockSource counter = new LongCounter(-1L);
    private boolean flagged;
    private boolean enabled = true;
	public static final String TYPE_NAME;

	private final static String nullMessage;

	static {
		nullMessage = decode(toChars(""));
		TYPE_NAME =decode(toChars(""));
	}

	protected AbstractErrorType(Object key) {
        if (key == null)
            throw new IllegalArgumentException(nullMessage);
        
        this.key = key;
    }
    
    public abstract ErrorType getErrorType();
    public abstract boolean matchesName(String name);
    public abstract String getFullName();
    public abstract String getQualifiedName();
    public String getDisplayName(){
  	  return getQualifiedName();
  	}
    
    public abstract ErrorKey getErrorKey();
    public abstract String getSimpleName();

    public abstract String getLabel();
    public abstract String getDisplayText();
    public abstract String getShortName();
    
    /**
     * Returns the count.
     */
    public long getCount() {
        return counter.getTime();
    }
    
    /**
     * Sets the count.
     */
    public void setCount(long count) {
        counter.setTime(count);
    }

    /**
     * Returns true if this error type is flagged.
     * @return True if this error type is flagged.
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Sets whether or not the error is flagged.
     * @param flagged True iff this error type is flagged.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether or not the error type is enabled.
     * @return True if this error type is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel(){
    	return 0;
    }
    
    public void setLevel(int level) {
    }
    
	public int getSeverity() {
		return 1;
	}

    /**
     * Two ErrorTypes are considered equal if their classes and keys are equal.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (this == otherObj) {
            return true;
        }
        
        if (otherObj == null || getClass() != otherObj.getClass()) {
            return false;
        }
    
        AbstractErrorType other = (AbstractErrorType) otherObj;
        return this.key.equals(other.key);
    }
    
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    private static final int VERSION = 1;
	private static char[] toChars(String str) {
		return str.toCharArray();
	}

	private static String decode(char[] key) {
		for (int cnt = 0, len = key.length; cnt < len; cnt += 1)
			key[cnt] ^= cnt % 5 == 0 ? '-' : cnt % 5 == 1 ? '\b'
					: cnt % 5 == 2 ? '\021' : cnt % 5 == 3 ? '\035' : '7';
		return new String(key).intern();
	}
}
