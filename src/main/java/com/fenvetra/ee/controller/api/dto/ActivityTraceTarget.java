/*
 * Holds one trace target: a type, a sequence id, a timestamp and optional class and method names,
 * with each constructor chaining into the three-argument one. The class-and-method constructor
 * fixes the type to TRACE_CUSTOM_CLASS_NAME_METHOD and puts -1 in both the sequence id and the
 * timestamp. equals and hashCode use the type, sequence id, class name and method name but not the
 * timestamp, so two targets that differ only in time are equal and hash alike. toString joins
 * entries of a static string table, filled once at class load through decode, with the type and
 * sequence id.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Objects;

public class ActivityTraceTarget
{
    private ActivityTraceTargetType type;
    private long sequenceId;
    private long timestamp;
    private String className, methodName;

    /**
     * Leaves type and both names null and both longs at 0, so a caller fills the target through
     * the setters.
     */
    public ActivityTraceTarget()
    {
    }


    public ActivityTraceTarget(ActivityTraceTargetType type, long sequenceId, long timestamp)
    {
        this.type = type;
        this.sequenceId = sequenceId;
        this.timestamp = timestamp;
    }

    /**
     * Chains to the three-argument constructor first and then sets the class name, so the method
     * name stays null.
     */
    public ActivityTraceTarget(ActivityTraceTargetType type, long sequenceId, String className, long timestamp)
    {
        this(type, sequenceId, timestamp);
        this.className = className;
    }

    public ActivityTraceTarget(String className, String methodName)
    {
    	// The -1 in sequence id and timestamp marks both as not set for a target named only by
    	// class and method.
    	this(ActivityTraceTargetType.TRACE_CUSTOM_CLASS_NAME_METHOD, -1, -1);
        this.className = className;
        this.methodName = methodName;
    }

    public ActivityTraceTargetType getType()
    {
        return type;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setType(ActivityTraceTargetType type)
    {
        this.type = type;
    }

    public long getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ActivityTraceTarget that = (ActivityTraceTarget) o;

        // The primitive sequence id is compared before enum identity and the null-safe
        // Objects.equals on the names; timestamp is left out so that equality matches hashCode.
        if (sequenceId != that.sequenceId)
        {
            return false;
        }
        if (type != that.type || !Objects.equals(className, that.className) || !Objects.equals(methodName, that.methodName))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        int result;
        result = (type != null ? type.hashCode() : 0);
        // Folds the 64-bit sequence id into 32 bits by XORing its high and low halves; for -1 both
        // halves are all ones, so this term adds 0.
        result = 31 * result + (int) (sequenceId ^ (sequenceId >>> 32));
        result = 31 * result + Objects.hash(className, methodName);
        return result;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Table entries go out in the order 0, 2, 1, each of the last two placed just before the
        // type and the sequence id.
        sb.append(strings[0]);
        sb.append(strings[2]).append(type);
        sb.append(strings[1]).append(sequenceId);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Filled once in the static block; toString reads entries by position, so the order in which
     * they are stored matters.
     */
    private static final String strings[];
    static {
    	String as[] = new String[3];
    	char ac[] = "".toCharArray();
    	decode(ac);
    	as[0] = (new String(ac)).intern();
    	char ac1[] = "".toCharArray();
    	decode(ac1);
    	as[1] = (new String(ac1)).intern();
    	char ac2[] = "".toCharArray();
    	decode(ac2);
    	as[2] = (new String(ac2)).intern();
    	strings = as;
    }    
    // Reverses the XOR masking applied to the embedded string constants
    private static void decode(char values[])
    {
    	// Each char is changed in place by XOR with one of five keys chosen by its index mod 5, so
    	// indices 0 and 5 share a key; running the loop twice on the same array gives back its
    	// input.
    	for (int i = 0; i < values.length; i++)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 118;
    				break;
    			case 1:
    				key = 85;
    				break;
    			case 2:
    				key = 125;
    				break;
    			case 3:
    				key = 17;
    				break;
    			default:
    				key = 62;
    				break;
    		}
    		values[i] ^= key;
    	}
    }

}
