/*
 * Wraps another ClassVisitor and swaps in a MethodCorruptor for methods that match rules taken
 * from system properties. The static initializer reads every property whose key starts with
 * PROPERTY_PREFIX once, when this class is initialized, and fills CORRUPTIONS with rules keyed by
 * class name. Properties set after that are never seen. Each visitor fetches its class's rules in
 * the constructor, and visitMethod wraps the downstream method visitor only when the method name
 * has a rule.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.util.AgentLogger3;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class CorruptingClassVisitor extends ClassVisitor
{
	private static final String PROPERTY_PREFIX = decrypt( decodeString( ""));
	/**
	 * Filled only by the static initializer. Each rule is stored as its own value, so a successful
	 * lookup returns the stored instance with its corruption type.
	 */
	private static final Map<ClassKey, Map<MethodRule, MethodRule>> CORRUPTIONS;
	
	private final String className;
	private final Map<MethodRule, MethodRule> rules;
	private final AgentLogger3 logger;
	
	public CorruptingClassVisitor( String className, ClassVisitor cv, AgentLogger3 logger)
	{
		super(Opcodes.ASM9,cv);
		this.className = className;
		this.logger = logger;
		this.rules = lookup( className);
		if (rules != null && logger != null) logger.log( strings[ 0] + className + strings[ 1]);
	}

	/**
	 * Accepts internal names as well, turning "com/x/Foo" into "com.x.Foo". Returns null when the
	 * class has no rules.
	 */
	private static final Map<MethodRule, MethodRule> lookup( String className)
	{
		Map<MethodRule, MethodRule> retval = null;
		className = className.replace('/', '.');
		ClassKey key = new ClassKey(className);
		retval = CORRUPTIONS.get(key);
		return retval;
	}
	
	public static boolean hasCorruptions( String className)
	{
		return (lookup(className) != null);
	}
	
	public String getClassName()
	{
		return this.className;
	}
	
	@Override
	public MethodVisitor visitMethod( int access, String name, String desc, String signature, String[] exceptions)
	{
		// The call is always forwarded first, so the method is still written; the corruptor only
		// wraps the visitor returned here.
		MethodVisitor retval = cv.visitMethod( access, name, desc, signature, exceptions);
		MethodCorruptor corruptor = null;
		if (this.rules != null)
		{
			MethodRule methodKey = new MethodRule(name);
			MethodRule corruption = this.rules.get(methodKey);
			if (corruption != null)
			{
				corruptor = new MethodCorruptor( name, corruption.type, retval, this.logger, this); 
			}
		}
		retval = (corruptor != null) ? corruptor : retval;
		return retval;
	}
	
	private static final String[] strings;
	static {
		String[] decoded = new String[ 2];
        /* 00 */ decoded[ 0] =     decrypt( decodeString( ""));
        /* 01 */ decoded[ 1] =     decrypt( decodeString( ""));
        strings=decoded;
	};
	static
	{
		CORRUPTIONS = new HashMap<ClassKey, Map<MethodRule,MethodRule>>();
		Properties allProps = new Properties();
		// Copies the system properties into a local Properties object, so iteration does not run
		// over the live system table.
		allProps.putAll(System.getProperties());
		for(Map.Entry<Object, Object> entry : allProps.entrySet())
		{
			final String key = (String)entry.getKey();
			final String value = (String)entry.getValue();
			if (key.startsWith(PROPERTY_PREFIX))
			{
				final String[] entryElements = value.split( "");
				// An entry needs exactly three non-empty parts, in this order: class name, method
				// name and corruption type. Other entries, and types that parseCorruptionType
				// rejects with null, are ignored.
				if ( (entryElements.length == 3) &&
					 (entryElements[ 0].length() > 0) && 
					 (entryElements[ 1].length() > 0) && 
					 (entryElements[ 2].length() > 0) 
				)
				{
					final MethodCorruptor.CorruptionType corruptionType = MethodCorruptor.parseCorruptionType(entryElements[2]);
					if (corruptionType != null)
					{
						final ClassKey classKey = new ClassKey(entryElements[0]);
						Map<MethodRule, MethodRule> rules = CORRUPTIONS.get(classKey);
						if (rules == null)
						{
							rules = new HashMap<MethodRule, MethodRule>();
							CORRUPTIONS.put( classKey, rules);
						}
						final MethodRule methodKey = new MethodRule(entryElements[1], corruptionType);
						rules.put( methodKey, methodKey);
					}
				}
			}
		}
	}
	
	private static final char[] decodeString( String string) 
	{
		final char[] thechars = string.toCharArray();
		return thechars;
	}

	private static final String decrypt( char[] thechars)
	{
		// Works on the array in place, with the key chosen by absolute index modulo five.
		thechars = decrypt( thechars, 0, thechars.length);
		return ( new String(thechars)).intern();
	}

	// XOR-decodes an obfuscated string constant in place
	private static final char[] decrypt( final char[] thechars, final int pos, final int len)
	{
		final int end = pos + len;
		for (int n=pos; end>n; n++)
		{
			final int xorKey;
			switch ( n % 5)
			{
			case 0: xorKey = 43; break;
			case 1: xorKey = 75; break;
			case 2: xorKey = 33; break;
			case 3: xorKey = 6; break;
			default: xorKey = 93; break;
			}
			thechars[ n] = (char) (thechars[ n] ^ xorKey);
		}
		return thechars;
	}
}
