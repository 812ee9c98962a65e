/*
 * Recycles CallElement objects through one shared list so callers can reuse instances instead of
 * allocating new ones; acquire, release and clear each lock that list while they touch it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;

public class CallElementPool
{
   private static final int MAX_POOL_SIZE = 10000;
   public static final ArrayList<CallElement> pool = new ArrayList<CallElement>();

   public static CallElement acquire()
   {
      CallElement ret = null;
      synchronized (pool)
      {
         int size = pool.size();
         if (size == 0) ret = new CallElement();
         else ret = CollectionUtil.removeAt(pool, size-1);
      }
      return ret;
   }

   public static void release(CallElement call)
   {
      synchronized (pool)
      {
         // Once 10000 elements are pooled, a released element is simply dropped without reset, so
         // its resolved call is not handed back to ResolvedCallPool.
         if (pool.size() < MAX_POOL_SIZE)
         {
            if (call.getResolvedCall() != null) ResolvedCallPool.releaseCall(call.getResolvedCall());
            call.reset();
            pool.add(call);
         }
      }
   }

   public static void clear()
   {
      synchronized(pool)
      {
         pool.clear();
      }
   }
}
