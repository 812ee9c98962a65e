/*
 * The static initializer builds a map from eleven JMS property keys to eleven public constant
 * values, and exposes the map's key set for other classes such as JmsClassFilter. The value
 * constants are assigned first because the map entries read them. The key set is a view backed by
 * the map, so it reflects any later change to propertyNames. Both collections are public, static
 * and mutable, and are shared by every user.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Maps JMS property name keys to their values; the key set is also used for class filtering.
 */
public class JmsPropertyNames {
    public static Map<String, String> propertyNames;
    public static Collection<String> propertyNameSet;

    static {
        // These blank finals are declared further down but may be assigned here by simple name;
        // the static block runs in textual order and assigns each one exactly once.
        firstMappedValue = decode(toChars(""));
        tenthMappedValue = decode(toChars(""));
        eleventhMappedValue = decode(toChars(""));
        ninthMappedValue = decode(toChars(""));
        fifthMappedValue = decode(toChars(""));
        fourthMappedValue = decode(toChars(""));
        seventhMappedValue = decode(toChars(""));
        thirdMappedValue = decode(toChars(""));
        secondMappedValue = decode(toChars(""));
        eighthMappedValue = decode(toChars(""));
        sixthMappedValue = decode(toChars(""));
        
        propertyNames = new HashMap<String, String>();
        propertyNameSet = new HashSet<String>();
        
        // The value is read as JmsPropertyNames.firstMappedValue because reading a field by its
        // simple name before its declaration is an illegal forward reference. If two decoded keys
        // were equal, the later put would replace the earlier value and the map would hold fewer
        // than eleven entries.
        propertyNames.put(decode(toChars("")), JmsPropertyNames.firstMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.secondMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.thirdMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.fourthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.fifthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.sixthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.seventhMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.eighthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.ninthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.tenthMappedValue);
        propertyNames.put(decode(toChars("")), JmsPropertyNames.eleventhMappedValue);

        // Replaces the HashSet created above with a live view of the map's keys. Removing from
        // this view removes the entry from propertyNames, and add on it throws
        // UnsupportedOperationException.
        propertyNameSet = propertyNames.keySet();
    }
    
	public static final  String firstMappedValue; 
	public static final  String secondMappedValue; 
	public static final  String thirdMappedValue; 
	public static final  String fourthMappedValue; 
	public static final  String fifthMappedValue; 
	public static final  String sixthMappedValue; 
	public static final  String seventhMappedValue; 
	public static final  String eighthMappedValue; 
	public static final  String ninthMappedValue; 
	public static final  String tenthMappedValue;
	public static final  String eleventhMappedValue;

	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x7f;
		return chars;
	}

	private static String decode(char[] key) {
		for (int cnt = 0, len = key.length; cnt < len; cnt += 1)
			key[cnt] ^= cnt % 5 == 0 ? '`' : cnt % 5 == 1 ? '\025'
					: cnt % 5 == 2 ? '=' : cnt % 5 == 3 ? '-' : '\177';
		return new String(key).intern();
	}

}
