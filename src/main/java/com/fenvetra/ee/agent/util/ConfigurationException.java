package com.fenvetra.ee.agent.util;

/**
 * A template or setting that can't be used; cached when the same text failed before.
 */
public class ConfigurationException extends Exception 
{
	private final boolean cached;

	public ConfigurationException(String source, String message) 
	{
		this(source, message, false);
	}

	/**
	 * cached marks a failure repeated from an earlier attempt with the same text.
	 */
	public ConfigurationException(String source, String message, boolean cached) 
	{
		// The source text is appended directly after the message, with nothing between them.
		super(message + source);
		this.cached = cached;
	}

	public boolean isCached() 
	{
		return cached;
	}
}
