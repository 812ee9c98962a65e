/*
 * Template part that reads a property path from the context through
 * ReflectionUtil.getPathValueSafe and appends that value's string form to the accumulated text.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

class PropertyStep implements TemplatePart 
{
	protected static Logger logger = Logger.getLogger(decodeChars(toChars("")));
	private final String propertyName;
	PropertyStep(String propertyName) 
	{
		this.propertyName=propertyName;
	}
	public Object apply(Object transient_,Object accum) throws WrappedException 
	{
		try 
		{
			Object val = ReflectionUtil.getPathValueSafe(transient_, propertyName);
			String str = val!=null?val.toString():decodeChars(toChars(""));
			// Without an accumulated value the property's text is returned alone; otherwise
			// accum's string comes first, so accum "id=" and value 7 give "id=7".
			if(accum!=null)
				str=accum.toString()+str;
			return str;
		} 
		catch (Throwable t) 
		{
			if(logger.isDebugEnabled()) 
			{
				logger.debug(decodeChars(toChars("")) + t.toString() + decodeChars(toChars("")) + propertyName+"",t);
			}
			throw new WrappedException(t);
		}
	}
	public String toString() 
	{
		return super.toString()+decodeChars(toChars(""))+propertyName;
	}
	private static char[] toChars(String str) 
	{
		char s[] = str.toCharArray();
		if(s.length == 1) s[0] ^= 0x5e;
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
				case 0: mask = 42; break;
				case 1: mask = 79; break;
				case 2: mask = 127; break;
				case 3: mask = 107; break;
				default: mask = 94; break;
			}
			s[i] = (char)(c ^ mask);
		}
		return String.valueOf(s).intern();
	}
}
