package com.fenvetra.ee.agent.util;

// The literal text of an ExpressionTemplate, appended as it stands.
class SuffixCombiner implements TemplatePart 
{
	private final String text;

	SuffixCombiner(String text) 
	{
		this.text = text;
	}

	public Object apply(Object context, Object accum) 
	{
		// With no text so far, the text alone is returned and no "null" is prepended.
		return accum != null ? accum.toString() + text : text;
	}
}
