/*
 * Holds an enabled flag, true by default, and a name, empty by default, through plain getters and
 * setters with no validation.
 */
package com.fenvetra.ee.agent.util.reflect;

public class LoaderSettings
{
	private boolean enabled = true;
	private String name = "";
	private static final String[] strings=new String[]{
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
		xorDecode("".toCharArray()),
	};

	public boolean isEnabled()
	{return enabled;
	}

	public void setEnabled(boolean enabled)
	{

		this.enabled = enabled;
	}

	public String getName()
	{

		return name;
	}

	public void setName(String name)
	{

		this.name = name;
	}

	/**
	 * Builds its text from three stored strings: strings[0] opens it, strings[2] precedes enabled,
	 * strings[1] precedes name, then a single quote and a closing brace end it.
	 */
	public String toString()
	{

		StringBuilder sb = new StringBuilder(strings[0]);
		sb.append(strings[2]).append(enabled);
		sb.append(strings[1]).append(name).append('\'');
		sb.append('}');
		return sb.toString();
	}
	/**
	 * Each char is XORed with a key chosen by its index mod 5, cycling five fixed values; the
	 * resulting string is interned.
	 */
	private static String xorDecode(char[] chars)
	{
		int i=0;
		int num=chars.length;
		while(num>i)
		{
			int keyIndex = i%5;
			int key = 0;
			switch(keyIndex)
			{
			case 0:
				key = 124;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 22;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
