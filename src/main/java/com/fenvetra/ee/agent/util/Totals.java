/*
 * Holds a count, a running total and a peak as public mutable fields, and renders them as labelled
 * text in toString.
 */
package com.fenvetra.ee.agent.util;

public final class Totals
{
    public int count;
    public long total;
    public long peak;

    @Override
    public String toString() {
        // Each label comes from m, which XORs the chars of a messages entry with keys that cycle
        // by position modulo 5.
        return m(1) + count + m(0) + total + m(2) + peak + "";
    }

    static private final String[] messages = {
		"",
		"",
		""
	};

    private static String m(int i) {
		char[] chars = messages[i].toCharArray();
		for(int index = 0, length = chars.length; index < length; index++) {
			char c;
			char d = messages[i].charAt(index);
			switch (index % 5) {
				case 0:
					c = 33;
					break;
				case 1:
					c = 44;
					break;
				case 2:
					c = 94;
					break;
				case 3:
					c = 97;
					break;
				default:
					c = 26;
					break;
			}
			d ^= c;
			chars[index] = d;
		}
		return new String(chars).intern();
	}

}
