/*
 * Pairs a method-data gatherer configuration with a string match and gives the pair value
 * semantics for persistence and proto serialization. equals and hashCode both use exactly these
 * two fields, and the hash is computed on the first hashCode call and then kept. deepCopy and copy
 * create new instances at different copy depths.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.HashUtil;

/**
 * Match condition that matches a value gathered at run time, as configured by a
 * {@link MethodInvocationDataGathererConfig}, against a {@link StringMatch}.
 */
@ProtoFile(value="TransactionMonitor.proto")
public class MethodInvocationDataMatchCondition extends APersistentObject implements SingularitySerializable
{
	/** For serialization.*/
	@ProtoExclude
	private static final long serialVersionUID = 1L;

	@ProtoField(2)
	private MethodInvocationDataGathererConfig methodDataGathererConfig;
	@ProtoField(3)
	private StringMatch match;

    /**
     * Cached hash state. Both fields are transient and excluded from proto, so after Java
     * deserialization they fall back to 0 and false and the hash is computed again. They are
     * volatile so a value written by one thread is seen by others.
     */
    @ProtoExclude
    private transient volatile int hashValue;
    @ProtoExclude
    private transient volatile boolean hashValueDetermined;

	/**
	 * Builds an independent copy by giving each non-null field its own deepCopy. A null field
	 * stays null in the result, because the new instance starts with both fields unset.
	 */
	public MethodInvocationDataMatchCondition deepCopy() {
        MethodInvocationDataMatchCondition other = new MethodInvocationDataMatchCondition();

        StringMatch thisMatch = this.getMatch();
        if (thisMatch != null) {
            other.setMatch(thisMatch.deepCopy());
        }

        MethodInvocationDataGathererConfig thisMethodDataGathererConfig = this.getMethodDataGathererConfig();
        if (thisMethodDataGathererConfig != null) {
        	other.setMethodDataGathererConfig(thisMethodDataGathererConfig.deepCopy());
        }

        return other;
	}

	public MethodInvocationDataGathererConfig getMethodDataGathererConfig()
    {
        return methodDataGathererConfig;
    }
    public void setMethodDataGathererConfig(
            MethodInvocationDataGathererConfig methodDataGathererConfig)
    {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public StringMatch getMatch()
    {
        return match;
    }
    public void setMatch(StringMatch match)
    {
        this.match = match;
    }

	/**
	 * Shallower than deepCopy: the match reference is shared with this instance, and only the
	 * gatherer config goes through its own copy().
	 */
	@Override
	public MethodInvocationDataMatchCondition copy()
	{
        MethodInvocationDataMatchCondition copy = new MethodInvocationDataMatchCondition();
        copy.setMatch(this.match);
        copy.setMethodDataGathererConfig(this.methodDataGathererConfig.copy());
        return copy;
	}


    public int getHashValue()
    {
        return hashValue;
    }
    public void setHashValue(int hashValue)
    {
        this.hashValue = hashValue;
    }
    public boolean isHashValueDetermined()
    {
        return hashValueDetermined;
    }
    public void setHashValueDetermined(boolean hashValueDetermined)
    {
        this.hashValueDetermined = hashValueDetermined;
    }

    /**
     * Computes the hash from both fields once through HashUtil, then reuses it. A separate flag
     * marks the cache instead of a zero check, so a real hash of 0 is not recomputed on every
     * call.
     */
    @Override
    public int hashCode()
    {
    	if (!hashValueDetermined)
    	{
    		hashValue =
    			HashUtil.computeHash(methodDataGathererConfig, match);

    		hashValueDetermined = true;
    	}

    	return hashValue;
    }

    /**
     * Identity returns true at once. Any other instance of this class or a subclass is compared
     * field by field, and anything else, null included, gives false.
     */
    @Override
    public boolean equals(Object that)
    {
    	if (this == that)
    	{
    		return true;
    	}
    	else if (that instanceof MethodInvocationDataMatchCondition)
    	{
    		MethodInvocationDataMatchCondition other = (MethodInvocationDataMatchCondition) that;
    		return
    	   		CollectionEquality.nullSafeEquals(methodDataGathererConfig, other.methodDataGathererConfig) && CollectionEquality.nullSafeEquals(match, other.match);
    	}
    	else
    	{
    		return false;
    	}
     }

    private static final String[] toStringParts = new String[] {
    	decode(""),
    	decode(""),
    	decode("")
    };

    /** Decodes an XOR-obfuscated string literal. */
    private static String decode(String encoded)
    {
    	// Each character is XORed with a key picked by its position modulo 5, so the keys repeat
    	// every five characters: for index 7, 7 % 5 is 2 and the key is 10. The result is
    	// interned.
    	char[] chars = encoded.toCharArray();
    	for (int index = 0; index < chars.length; index++)
    	{
    		int key;
    		switch (index % 5)
    		{
    			case 0:
    				key = 127;
    				break;
    			case 1:
    				key = 47;
    				break;
    			case 2:
    				key = 10;
    				break;
    			case 3:
    				key = 25;
    				break;
    			default:
    				key = 62;
    				break;
    		}
    		chars[index] = (char) (chars[index] ^ key);
    	}
    	return new String(chars).intern();
    }

    /**
     * Appends the prepared parts in the order 2, 1, 0, each followed by a field's toString, where
     * a null field prints as "null". It closes with a brace.
     */
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(toStringParts[2]);
    	sb.append(toStringParts[1]).append(methodDataGathererConfig);
    	sb.append(toStringParts[0]).append(match);
    	sb.append('}');

    	return sb.toString();
    }
}
