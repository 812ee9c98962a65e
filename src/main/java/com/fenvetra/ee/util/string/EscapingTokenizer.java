package com.fenvetra.ee.util.string;

/**
 * A simplistic char escaping tokenizer.
 */
public class EscapingTokenizer {

	private final String input;
	private final String separators;
	private final boolean keepDelimiters;
	private final char escapeChar;
	private int position;
	private boolean escaped;
	private String nextToken;

	public EscapingTokenizer(String input, String separators,
			boolean keepDelimiters, char escapeChar) {
		this.input = input;
		this.separators = separators;
		this.keepDelimiters = keepDelimiters;
		this.escapeChar = escapeChar;

		nextToken = readToken();
	}

	public String nextToken() {
		String result = nextToken;
		nextToken = readToken();
		return result;
	}

	private String readToken() {
		StringBuilder token = null;

		loop: while (position < input.length()) {
			escaped = false;

			scan: while (position < input.length()) {
				char check = input.charAt(position);

				if (isSeparator(check)) {
					if (escaped) {
						escaped = false;
						token.setCharAt(token.length() - 1, check);
					} else if (keepDelimiters) {
						if (token == null) {
							token = new StringBuilder();
							token.append(check);
							position++;
							break scan;
						}
						// the delimiter ends the current token and is
						// returned as a token of its own on the next call
						break scan;
					} else {
						// don't add the delim to the token. just consume and
						// read on
						position++;
						break scan;
					}
				} else {
					if (check == escapeChar) {
						if (escaped) {
							escaped = false;
							position++;
							continue;
						}
					}

					// means that we haven't encountered a separator character

					if (token == null) {
						token = new StringBuilder();
					}

					token.append(check);
					escaped = (check == escapeChar);
				}

				position++;
			}

			if (token == null) {
				continue;
			} else {
				break loop;
			}
		}

		return (token == null) ? null : token.toString();
	}

	public boolean hasMoreTokens() {
		return nextToken != null;
	}

	private boolean isSeparator(char check) {
		return containsChar(check, separators);
	}

	private static boolean containsChar(char check, String chars) {
		int index = chars.indexOf(check);
		return index >= 0;
	}

	/**
	 * Add escape characters before the separator and escape characters.
	 */
	public static String escape(String originalText, String separators,
			char escapeChar) {

		StringBuilder sb = new StringBuilder();
		for (char c : originalText.toCharArray()) {
			boolean escape = false;
			if (containsChar(c, separators) || c == escapeChar) {
				escape = true;
			}

			if (escape) {
				sb.append(escapeChar);
			}

			sb.append(c);
		}

		return sb.toString();
	}

}
