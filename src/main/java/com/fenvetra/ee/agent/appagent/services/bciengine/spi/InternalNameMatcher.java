/*
 * Matches a class whose internal name equals a fixed, case-sensitive string exactly. The name is
 * required and never changes after construction, so equals, hashCode and matches can rely on it
 * being non-null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class InternalNameMatcher extends BaseMatcher
{
	private String name;

	private static final String strings[] =
	{
		unscrambleString(seedChars("")), unscrambleString(seedChars("")),
	};

	public InternalNameMatcher(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException(strings[1]);
		}
		this.name = name;
	}

	@Override
	public boolean matches(ClassContext classCtx)
	{
		// Called on the stored name, so a null internal name from the context gives false rather
		// than an exception.
		return name.equals(classCtx.getInternalName());
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof InternalNameMatcher))
		{
			return false;
		}

		InternalNameMatcher other = (InternalNameMatcher) o;

		return other.name.equals(name);
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		// For a name with hash h this yields 37*17 + h = 629 + h.
		result = 37 * result + name.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		return strings[0] + name + "";
	}

	private static char[] seedChars(String scrambledString)
	{
		return scrambledString.toCharArray();
	}

	/**
	 * Position-modulo-5 XOR over the input array, modified in place, then interned.
	 */
	private static String unscrambleString(char[] scrambledChars)
	{
		int mask = 0;
		char[] descrambledChars = scrambledChars;
		for (int i = 0, charsLength = scrambledChars.length; charsLength > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					mask = 0x5f;
					break;
				case 1:
					mask = 0x60;
					break;
				case 2:
					mask = 0x15;
					break;
				case 3:
					mask = 0x31;
					break;
				default:
					mask = 0x2f;
					break;
			}

			descrambledChars[i] = (char) (descrambledChars[i] ^ mask);
		}

		return new String(descrambledChars).intern();
	}
}
