/*
 * Class matcher that accepts when either of two required matchers accepts. Evaluation
 * short-circuits, so the right matcher is evaluated only when the left one fails. Equality treats
 * the operands as unordered, and the hash is symmetric to match.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class OrMatcher extends BaseMatcher
{
	private BaseMatcher left;
	private BaseMatcher right;

	private static final String message =
	unscrambleString(seedChars(""));

	public OrMatcher(BaseMatcher left, BaseMatcher right)
	{
		// Rejecting nulls here lets matches, equals and hashCode dereference both operands without
		// checks.
		if (left == null || right == null)
		{
			throw new IllegalArgumentException(message);
		}
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean matches(ClassContext classCtx)
	{
		return left.evaluate(classCtx) || right.evaluate(classCtx);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof OrMatcher))
		{
			return false;
		}
		OrMatcher other = (OrMatcher) o;

		// OR(a, b) equals OR(b, a).
		return (other.left.equals(left) && other.right.equals(right)) ||
		        (other.left.equals(right) && other.right.equals(left));
	}

	@Override
	public int hashCode()
	{
		int result = 17;

		// Gives 629 + h(left) + h(right); the sum is the same for either operand order, as equals
		// requires.
		result = 37 * result + left.hashCode();
		result += right.hashCode();

		return result;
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
					mask = 0x74;
					break;
				case 1:
					mask = 0x32;
					break;
				case 2:
					mask = 0x5f;
					break;
				case 3:
					mask = 0x37;
					break;
				default:
					mask = 0x61;
					break;
			}

			descrambledChars[i] = (char) (descrambledChars[i] ^ mask);
		}

		return new String(descrambledChars).intern();
	}
}
