/*
 * Static helpers for persistent objects: a collection size, a method that always throws
 * UnsupportedOperationException with a message built at class load, and an element-by-element
 * array copy through each element's copy method.
 */
package com.fenvetra.ee.controller.api.dto;

import java.lang.reflect.Array;
import java.util.Collection;

@CopyHint( deepCopy = true)
public class PersistentObjectUtils
{
    static int sizeOf(Collection c)
    {
        return c.size();
    }

    /**
     * Declared to return APersistentObject although it always throws, so a caller can write
     * "return throwUnsupported();" where an object is expected.
     */
    static APersistentObject throwUnsupported()
    {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @SuppressWarnings (value = "unchecked")
    static <T extends APersistentObject> T[] copyArray(Class<T> clz, T[] array)
    {
        if (array == null)
        {
            return (T[]) Array.newInstance(clz, 0);
        }

        // Array.newInstance with clz gives an array of the real element type, which a plain new
        // T[] cannot do because T is erased.
        T[] publicFieldsArray = (T[]) Array.newInstance(clz, array.length);
        int i = 0;
        for (T element : array)
        {
            // copy returns APersistentObject, hence the cast back to T; a null element throws
            // NullPointerException here.
            publicFieldsArray[i++] = (T) element.copy();
        }

        return publicFieldsArray;
    }

    private static final String unsupportedMessage;
    
    static {
    	char ac[] = "".toCharArray();
    	decode(ac);
    	unsupportedMessage = (new String(ac)).intern();
    }
    // Reverses the XOR masking applied to the embedded string constant
    private static void decode(char values[])
    {
    	// Each char is XORed in place with one of five keys chosen by index mod 5, applied once to
    	// the message chars in the static block.
    	for (int i = 0; i < values.length; i++)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 38;
    				break;
    			case 1:
    				key = 3;
    				break;
    			case 2:
    				key = 100;
    				break;
    			case 3:
    				key = 76;
    				break;
    			default:
    				key = 79;
    				break;
    		}
    		values[i] ^= key;
    	}
    }
}
