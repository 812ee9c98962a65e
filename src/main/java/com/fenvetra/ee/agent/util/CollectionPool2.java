/*
 * Keeps a pool of reusable BackedList objects in a ClearableThreadLocal: acquire hands out the
 * last released list or a new one over a ListBacking of 40, and release clears a list before
 * pooling it.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.BackedList;
import com.fenvetra.ee.util.collections.ListBacking;

import java.util.List;

public class CollectionPool2 
{
	public static final int MAX_POOL_SIZE=20;
	
	private static ClearableThreadLocal<List<BackedList>> pool=new ListPoolFactory();
  
	public static BackedList acquire() 
	{
		 List list = pool.get();
		 int size = list.size();
		 if(size > 0) 
		 {
			 return (BackedList)list.remove(size - 1);
		 }
		 return new BackedList(new ListBacking(40));
	}
  
	public static void release(BackedList list) 
	{
		List poolList = pool.get();
		// A full pool of MAX_POOL_SIZE lists leaves the released list unpooled.
		if (poolList.size() < MAX_POOL_SIZE) 
		{
			list.clear();
			poolList.add(list);
		}
	}
  
	public static void clearPool() 
	{
		pool.remove();
	}
	public static void clearQuietly() 
	{
		try 
		{
			pool.reset();
		} 
		catch (Exception e) 
		{
			//ignore
		}
	}
}
