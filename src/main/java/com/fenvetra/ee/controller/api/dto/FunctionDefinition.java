/*
 * Holds a single FunctionType and supports cloning through Object.clone. toString mixes Object's
 * own toString and the function type with entries of a static string table, built once at class
 * load by decode.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;

public class FunctionDefinition implements Cloneable
{
    private FunctionType functionType;

    public FunctionDefinition()
    {
    }

    public FunctionDefinition(FunctionType functionType)
    {
        this.functionType = functionType;
    }

    public FunctionType getFunctionType()
    {
        return functionType;
    }

    /**
     * Object.clone makes a field-by-field copy; since the only field is an enum reference, the
     * copy shares the same constant. Because the class implements Cloneable, the declared
     * CloneNotSupportedException does not arise from this call.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public void setFunctionType(FunctionType functionType)
    {
        this.functionType = functionType;
    }

    @Override
    public String toString() {
        // super.toString gives Object's class-name-and-hash form; entry 2 is used twice, once
        // after that text and once after the function type.
        return strings[0] + super.toString() + strings[2] + strings[1]  + functionType + strings[2] + strings[3];
    }
    /**
     * toString reads the four entries by position, so the order in which the static block stores
     * them matters.
     */
    private static final String strings[];
    static {
    	String as[] = new String[4];
    	char ac[] = "".toCharArray();
    	decode(ac);
    	as[0] = (new String(ac)).intern();
    	char ac1[] = "".toCharArray();
    	decode(ac1);
    	as[1] = (new String(ac1)).intern();
    	char ac2[] = "".toCharArray();
    	decode(ac2);
    	as[2] = (new String(ac2)).intern();
    	char ac3[] = "".toCharArray();
    	decode(ac3);
    	as[3] = (new String(ac3)).intern();
    	strings = as;
    }    
    // Reverses the XOR masking applied to the embedded string constants
    private static void decode(char values[])
    {
    	// Each char is XORed in place with one of five keys chosen by index mod 5; the same pass
    	// applied twice returns the input.
    	for (int i = 0; i < values.length; i++)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 78;
    				break;
    			case 1:
    				key = 75;
    				break;
    			case 2:
    				key = 116;
    				break;
    			case 3:
    				key = 113;
    				break;
    			default:
    				key = 48;
    				break;
    		}
    		values[i] ^= key;
    	}
    }    
    
    
}
