/*
 * Binds a filter configuration to an interceptor class, an optional marker, include and exclude
 * method indexes and a transform listener, and relays transform events to that listener. Callers
 * invoke notifyBefore before a class is transformed, where the listener may veto with
 * ReentryException, and notifyAfter once it is done, which also records the class name when
 * recording was enabled at construction. equals compares the marker, filter config and interceptor
 * class, while hashCode uses only the latter two, which stays consistent because equal rules share
 * both. isEquivalentTo is looser and compares the annotation filter alone out of the filter
 * config.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.HashUtil;

import java.util.Collections;
import java.util.Set;

public class InstrumentationRule implements Cloneable
{
	protected FilterConfig filterConfig;
	private final MethodIndex includeIndex;
	private final MethodIndex excludeIndex;
	protected Class<? extends AMethodInterceptor> interceptorClass;
	protected Marker marker;
	private String label;
	/**
	 * Bit set whose only bit so far is FLAG_VISITED; setVisited sets it and nothing here clears
	 * it.
	 */
	private int flags;
	private final static int FLAG_VISITED = 1;
	/**
	 * Null when recording is off; it is final, so recording can only be chosen at construction.
	 */
	private final ConcurrentRegistry recorder;
	public StackTraceElement[] stackTrace;
	private TransformListener listener;

    private static final String strings[] =
	{
		unscrambleString(seedChars("")),
		unscrambleString(seedChars("")),
		unscrambleString(seedChars("")),
	};

	/**
	 * This single instance is assigned to every rule built by the constructors, so any state it
	 * keeps is shared across all of those rules.
	 */
	private static final TransformListener defaultListener = new ReentryGuard();
	/**
	 * Because setListener rejects null, this instance is the way to give a rule a listener that
	 * does nothing.
	 */
	public static final TransformListener noOpListener = new NoOpTransformListener();

	/**
	 * Delegates with no marker, no recording and fresh empty method indexes.
	 */
	public InstrumentationRule(FilterConfig f, Class<? extends AMethodInterceptor> interceptorClass)
	{
		this(f, interceptorClass, null, false);
	}



	public InstrumentationRule(FilterConfig f, Class<? extends AMethodInterceptor> interceptorClass, MethodIndex includes, MethodIndex excludes)
	{
		this(f, interceptorClass, null, false, includes, excludes);
	}

	public InstrumentationRule(FilterConfig f, Class<? extends AMethodInterceptor> interceptorClass, boolean useStackTraceRecorder)
	{
		this(f, interceptorClass, null, useStackTraceRecorder);
	}

	public InstrumentationRule(FilterConfig f, Class<? extends AMethodInterceptor> interceptorClass, Marker marker,
	        boolean useStackTraceRecorder)
	{
		this(f, interceptorClass, marker, useStackTraceRecorder, null, null);
	}

	public InstrumentationRule(FilterConfig f, Class<? extends AMethodInterceptor> interceptorClass, Marker marker, boolean useStackTraceRecorder,
				MethodIndex includes, MethodIndex excludes )
	{
		if (f == null || interceptorClass == null)
		{
			throw new IllegalArgumentException(strings[1]);
		}
		try
		{
			// Requires a public no-argument constructor; getConstructor throws
			// NoSuchMethodException otherwise, which is rethrown as IllegalArgumentException.
			interceptorClass.getConstructor();
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException(strings[2]);
		}

		this.filterConfig = f;
		this.interceptorClass = interceptorClass;
		this.marker = marker;
		recorder = useStackTraceRecorder ? new ConcurrentRegistry(null) : null;
		// A null index is replaced with an empty MethodIndex, so getIncludeIndex and
		// getExcludeIndex never return null.
		if( includes == null ) {
			includeIndex = new MethodIndex();
		} else {
			includeIndex = includes;
		}
		if( excludes == null ) {
			excludeIndex = new MethodIndex();
		}else {
			excludeIndex = excludes;
		}

		listener = defaultListener;
	}

	public FilterConfig getFilterConfig()
	{
		return filterConfig;
	}
	public MethodIndex getIncludeIndex() {
		return includeIndex;
	}

	public MethodIndex getExcludeIndex() {
		return excludeIndex;
	}

	public Class<? extends AMethodInterceptor> getInterceptorClass()
	{
		return interceptorClass;
	}

	public void setInterceptorClass(Class<? extends AMethodInterceptor> interceptorClass)
	{
		this.interceptorClass = interceptorClass;
	}

	public Marker getMarker()
	{
		return marker;
	}

	public void setMarker(Marker marker)
	{
		this.marker = marker;
	}

	@Override
	public int hashCode()
	{
		// The marker is left out of the hash; rules that differ only by marker collide but stay
		// correct, since equals still separates them.
		return HashUtil.hash(new Object[]
		{
			filterConfig, interceptorClass
		});
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof InstrumentationRule))
		{
			return false;
		}

		InstrumentationRule other = (InstrumentationRule) o;

		if (!CollectionEquality.nullSafeEquals(marker, other.marker))
		{
			return false;
		}

		if (!other.filterConfig.equals(filterConfig))
		{
			return false;
		}

		// interceptorClass can become null through setInterceptorClass, so both the null and
		// non-null cases are handled.
		if (interceptorClass != null)
		{
			return other.interceptorClass != null && other.interceptorClass.equals(interceptorClass);
		}

		return other.interceptorClass == null;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setVisited()
	{
		// OR-ing keeps any other bits intact, and calling this twice has no further effect.
		this.flags = flags | FLAG_VISITED;
	}

	public boolean isVisited()
	{
		return (flags & FLAG_VISITED) == FLAG_VISITED;
	}

	@Override
	public String toString()
	{
		return filterConfig.toString();
	}

	/**
	 * Records the class before notifying the listener, so the name is already in getRecorded when
	 * afterTransform runs.
	 */
	public void notifyAfter(String dotClassName, ClassLoader loader)
	{
		if (recorder != null)
		{
			recorder.entries.put(dotClassName, Boolean.TRUE);
		}

		if(listener != null)
		{
			listener.afterTransform(dotClassName, loader, this);
		}
	}

	public Set<String> getRecorded()
	{
		// Returns an empty set rather than null when recording is off, so callers can iterate
		// without checking hasRecorder.
		return (recorder == null) ? Collections.<String>emptySet() : recorder.keys;
	}

	public boolean hasRecorder()
	{
		return recorder != null;
	}

	public boolean isEquivalentTo(InstrumentationRule other)
	{
		boolean equivalent = false;

		// Compares Class objects by identity, so same-named classes from different class loaders
		// are not equivalent.
		if(this.interceptorClass != other.interceptorClass)
		{
			return equivalent;
		}

		// Passes only when both markers are null or when this marker equals the other one.
		if(!(this.marker == null && other.marker == null)
			&& !(this.marker != null && this.marker.equals(other.marker)))
		{
			return equivalent;
		}

		// Only the annotation filter is compared, so rules with different method or class filters
		// can still be equivalent.
		if(!this.filterConfig.getAnnotationFilter().equals(other.filterConfig.getAnnotationFilter()))
		{
			return equivalent;
		}

		equivalent = true;

		return equivalent;
	}

	/**
	 * A ReentryException from the listener propagates to the caller, which is how the listener
	 * vetoes a transform.
	 */
	public void notifyBefore(String dotClassName, ClassLoader loader) throws ReentryException
	{
		if(listener != null)
		{
			listener.beforeTransform(dotClassName, loader, this);
		}
	}

	public void fireMethodEvent(String methodKey, InvocationContext parameters, int cachedRuleId)
	{
		// A null marker or one that is not a MethodEventListener fails the instanceof test, so the
		// event is silently dropped.
		if(marker instanceof MethodEventListener)
		{
			((MethodEventListener)marker).onMethodEvent(this, methodKey, parameters, cachedRuleId);
		}
	}

	public TransformListener getListener()
	{
		return listener;
	}

	public void setListener(TransformListener listener)
	{
		if (listener == null)
		{
			throw new IllegalArgumentException(strings[0]);
		}

		this.listener = listener;
	}

	public void setFilterConfig(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	/**
	 * Object.clone is shallow, so the copy shares the filter config, both method indexes, the
	 * recorder and the listener with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public void resolve()
	{
		// Does nothing when no filter config is set.
		if(filterConfig != null)
		{
			filterConfig.resolveAll();
		}
	}

	private static char[] seedChars(String scrambledString)
	{
		return scrambledString.toCharArray();
	}

	/**
	 * Uses the same positional XOR scheme as the other classes in this package but with its own
	 * five masks, overwriting the input array in place.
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
					mask = 0x30;
					break;
				case 1:
					mask = 0x79;
					break;
				case 2:
					mask = 0x4e;
					break;
				case 3:
					mask = 0x2f;
					break;
				default:
					mask = 0x7a;
					break;
			}

			descrambledChars[i] = (char) (descrambledChars[i] ^ mask);
		}

		return new String(descrambledChars).intern();
	}
}
