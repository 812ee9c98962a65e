/*
 * Turns template text into an ordered array of parts and evaluates them against a context object.
 * parse scans the text once, splitting it into literal runs and ${name} references, each built by
 * createPart. compile wraps parse with a cache keyed by the source text that also remembers
 * failures by storing EMPTY, so a bad template is rejected again without reparsing. evaluate
 * passes an accumulator through the parts in order, each part getting the context and the value
 * built so far.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import com.fenvetra.ee.util.collections.CollectionUtil;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpressionTemplate combines literal text and ${property} references
 * which are resolved against a context object when evaluated.
 * Compiled templates are cached by their source text.
 */
public class ExpressionTemplate 
{
	protected static Logger logger = Logger.getLogger(decodeChars(toChars("")));
	private static final byte TYPE_LITERAL = 1;
	private static final byte TYPE_VARIABLE = 2;
	private TemplatePart[] parts;
	
	/**
	 * Marker stored in the cache for text that failed to parse; compile tests for it by identity.
	 */
	private static final ExpressionTemplate EMPTY = new ExpressionTemplate(null);
	private static ConcurrentKeyMap<String,ExpressionTemplate> templateCache = new ConcurrentKeyMap<String, ExpressionTemplate>();
	
	private String source;
	/**
	 * Set after the first failed evaluate, so each later failure on this template is marked as
	 * repeated.
	 */
	private volatile boolean failed;
	
	private ExpressionTemplate(TemplatePart[] parts) 
	{
		this.parts=parts;
	}

	public static ExpressionTemplate compile(String template) throws ConfigurationException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(decodeChars(toChars("")) + template);
		}
			
		ExpressionTemplate expressionTemplate = null;
		expressionTemplate = templateCache.get(template);
		if ( expressionTemplate == null )
		{
			try
			{
				expressionTemplate = parse(template);
				templateCache.put(template,expressionTemplate);
			} catch (ConfigurationException e)
			{
				// Caching EMPTY before rethrowing makes later compile calls with the same text
				// throw a fresh ConfigurationException at once.
				templateCache.put(template, EMPTY);
				throw e;
			}
		} else if (expressionTemplate == EMPTY)
		{
			throw new ConfigurationException(template, decodeChars(toChars("")),true);
		}
		return expressionTemplate;
	}
	
	public static ExpressionTemplate parse(String expression) throws ConfigurationException 
	{
		char[] chars = expression.toCharArray();
		TemplatePart part=null;
		List partList = new ArrayList();
		StringBuilder keyBuilder=new StringBuilder();
		byte type=0;
		// i starts at -1 and is pre-incremented in the test, so the body sees indexes 0 to
		// length-1.
		for (int i = -1; (++i)<chars.length;) 
		{
			char c = chars[i];
			// A '$' opens a reference only if '{' follows and at least one more character comes
			// after it; in "ab${" the '$' sits at index 2 of length 4, 2 < 2 fails, so "${" stays
			// literal text.
			if(c=='$' && i<(chars.length-2) && chars[i+1]=='{')
			{
				// A "${" inside an open reference is rejected, so references cannot nest.
				if(type==TYPE_VARIABLE)
				{
					throw new ConfigurationException(expression, decodeChars(toChars("")));
				}
				if(keyBuilder.length()>0){
					if(type==TYPE_LITERAL) {
						partList.add(createPart(type, keyBuilder.toString()));
						keyBuilder=new StringBuilder();
					}
				}
				type=TYPE_VARIABLE;
				// Skips the '{' too, since the loop test then moves one further.
				i++;
				continue;
			}
			// A '}' outside a reference is an error, so literal text cannot contain '}'.
			if(c=='}') 
			{
				if(type==TYPE_VARIABLE) 
				{
					// An empty reference "${}" still yields a PropertyStep, with an empty name.
					partList.add(createPart(type,keyBuilder.toString()));
					keyBuilder=new StringBuilder();
					type=0;
					continue;
				}
				else 
				{
					throw new ConfigurationException(expression, decodeChars(toChars("")));
				}
					
			}
			// Text right after a closed reference starts a new literal run.
			if(type==0)
				type=TYPE_LITERAL;
			keyBuilder.append(chars[i]);
		}
		//Flush the buffer for a literal thats a leftover
		if(keyBuilder.length()>0){
			if(type==TYPE_LITERAL) {
				partList.add(createPart(type, keyBuilder.toString()));
			} else {
				throw new ConfigurationException(expression, decodeChars(toChars("")));
			}
		}
		
		TemplatePart[] parts=CollectionUtil.toArray(partList,new TemplatePart[partList.size()]);
		return new ExpressionTemplate(parts);
	}
	
	/**
	 * Literal runs become SuffixCombiner parts and references become PropertyStep parts.
	 */
	private static TemplatePart createPart(byte type,String value) 
	{
		TemplatePart part = null;
		switch (type) 
		{
			case TYPE_LITERAL:
				part=new SuffixCombiner(value); break;
			case TYPE_VARIABLE:
				part=new PropertyStep(value); break;
		}
		return part;
	}
	
	public Object evaluate(Object ctx) throws WrappedException 
	{
		Object accum = null;
		try 
		{
			// For "id=${id}" the literal part runs first with accum null, then the PropertyStep
			// puts accum's string before the property's text; with no parts the result is null.
			for (TemplatePart p : parts) 
			{
				accum=p.apply(ctx, accum);
			}
			if(logger.isDebugEnabled()) 
			{
				logger.debug((decodeChars(toChars(""))+source+decodeChars(toChars(""))+accum.toString()));
			}
			return accum;
		}
		catch (WrappedException e) 
		{
			// The first failure is flagged not repeated; each later one is flagged repeated.
			e.setRepeated(failed);
			failed=true;
			throw e;
		}
	}
	public String toString() 
	{
		return super.toString()+decodeChars(toChars(""))+source;
	}
	private static char[] toChars(String str) 
	{
		char s[] = str.toCharArray();
		if(s.length == 1) s[0] ^= 0x67;
		return s;
	}
	private static String decodeChars(char s[]) 
	{
		for(int i = 0, len = s.length; i < len; i++) 
		{
			char c = s[i];
			int mask;
			switch(i % 5) 
			{
				case 0: mask = 97; break;
				case 1: mask = 48; break;
				case 2: mask = 46; break;
				case 3: mask = 113; break;
				default: mask = 103; break;
			}
			s[i] = (char)(c ^ mask);
		}
		return String.valueOf(s).intern();
	}
}
