package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundedMapFactory;

import java.util.Collection;
import java.util.TreeSet;

/**
 * An implementation of TreeSet that implements {@link BoundedCollection} and will
 * obey the set capacity and policy when {@link #add(Object)} is called.
 * 
 */
public class BoundedSet<E> extends TreeSet<E> implements BoundedCollection 
{
	private static final long serialVersionUID = 1L;
	
	private final Bounds limiter;
	
	/**
	 * Create a TreeSet and a limiter with the given capacity and policy
	 */
	public BoundedSet(int maxSize)
	{
		limiter = new BoundedBuilder().withListener(this).withCapacity(maxSize).build();
	}
	
	public BoundedSet(int maxSize,BoundsPolicy policy,String setName, String entityName)
	{
		limiter = new BoundedBuilder().withListener(this).withCapacity(maxSize).withPolicy(policy).withName(setName).withCategory(entityName).build();
	}
	
	/**
	 * Check the limiter before allowing something to be added to the set
	 */
	@Override
	public boolean add(E o) 
	{
		//default to not adding
		boolean added = false;
		
		//if the element is there or we're allowed to add, allow to happen
		if(contains(o) || limiter.canAdd(1))
		{
			added = super.add(o);
		}
		
		return added;
	}
	
	/**
	 * Check the limiter before allowing something to be added to the set
	 */
	@Override
	public boolean addAll(Collection<? extends E> c) 
	{
		//default to not adding
		boolean added = false;
		
		//if we're allowed to add, allow to happen
		if(limiter.canAdd(c.size()))
		{
			added = super.addAll(c);
		}
		return added;
	}
	
	/**
	 * Return the current size of the set
	 */
	public int currentSize() 
	{
		return size();
	}
	
	/**
	 * Does nothing; this set does not make room in advance.
	 */
	public void ensureCapacity(int inserting)
	{
		//do nothing
	}

	/**
	 * Set the new capacity.
	 */
	public void setCapacity(int newCapacity) 
	{
		limiter.setCapacity(newCapacity);
	}

	/**
	 * Set the new policy.
	 */
	public void setPolicy(BoundsPolicy newPolicy) 
	{
		limiter.setPolicy(newPolicy);
	}

	/**
	 * Get the limiter being used
	 */
	public BoundedMapFactory getLimiter() 
	{
		return limiter;
	}

	/**
	 * Set the strictness of the limiter
	 */
	public void setStrict(boolean strict) 
	{
		limiter.setStrict(strict);
	}
}
