/*
 * Groups an OSType with an array of PropertyDefinition, passed in and out by reference through the
 * setters and getters. toString builds one line from the OS type, the array formatted by
 * CollectionFormatter and entries of a static string table, which is filled once at class load by
 * decode.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.collections.CollectionFormatter;

public class OsPropertyDefinitions {
    private OSType osType;
    private PropertyDefinition propertyDefinitions[];

    public OSType getOsType() {
        return osType;
    }

    public void setOsType(OSType osType) {
        this.osType = osType;
    }

    public PropertyDefinition[] getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(PropertyDefinition[] propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }

    public String toString() {
        // Table entries go out in the order 3, then the OS type, then 0 and 2, then the formatted
        // array, then 0 and 1; entry 0 appears twice.
        return (new StringBuilder()).append(strings[3]).append(osType).append(strings[0]).append(strings[2]).append(CollectionFormatter.format((Object) propertyDefinitions)).append(strings[0]).append(strings[1]).toString();
    }

    /**
     * Read by position in toString, so the order in which the four entries are stored must stay
     * the same.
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
    	// Each char is XORed in place with one of five keys picked by index mod 5, so the key
    	// pattern repeats every five chars.
    	for (int i = 0; i < values.length; i++)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 91;
    				break;
    			case 1:
    				key = 88;
    				break;
    			case 2:
    				key = 117;
    				break;
    			case 3:
    				key = 109;
    				break;
    			default:
    				key = 101;
    				break;
    		}
    		values[i] ^= key;
    	}
    }

}
