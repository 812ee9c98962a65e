package com.fenvetra.ee.agent.util;

/**
 * One piece of an ExpressionTemplate: given the context and the text so far, returns the text with its part added.
 */
interface TemplatePart 
{
	/**
	 * accum may be null, as SuffixCombiner allows; failures are thrown as WrappedException.
	 */
	Object apply(Object context, Object accum) throws WrappedException;
}
