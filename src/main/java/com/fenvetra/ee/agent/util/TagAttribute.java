/*
 * Holds one name/value pair tied to its owning MethodRuleRegistry and renders it as text.
 */
package com.fenvetra.ee.agent.util;

class TagAttribute 
{
	final MethodRuleRegistry owner;
	String name;
	String value;

	public TagAttribute(MethodRuleRegistry owner,String name,String value) 
	{
		this.owner=owner;
		this.name=name;
		this.value=value;
	}
	
	public String toString() 
	{
		// The result starts with a space, then the name and the value, each closed by a single
		// quote, and ends with ']'; a null name or value appears as "null".
		StringBuilder builder = new StringBuilder();
		builder.append(" ");
		builder.append(decodeChars(toChars("")))
			   .append(name)
			   .append('\'');
		builder.append(decodeChars(toChars("")))
		.append(value)
		.append('\'');
		builder.append(']');
		return builder.toString();
	}
	private static char[] toChars(String str) {
		return str.toCharArray();
	}
	private static String decodeChars(char s[]) {
		// Each character is XORed in place with a mask that repeats every five positions, and the
		// interned result is returned.
		for(int i = 0, len = s.length; i < len; i++) {
			char c = s[i];
			int mask;
			switch(i % 5) {
				case 0: mask = 75; break;
				case 1: mask = 88; break;
				case 2: mask = 127; break;
				case 3: mask = 119; break;
				default: mask = 79; break;
			}
			s[i] = (char)(c ^ mask);
		}
		return String.valueOf(s).intern();
	}
}
