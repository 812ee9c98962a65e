/*
 * Hands out int ids to fast interceptor instances and resolves ids, classes and names back.
 * Binding is synchronized and gives each class name one id, storing the instance in a fixed
 * 1024-slot atomic array so unsynchronized readers see it. Binding another instance of the same
 * class reuses the id and replaces the instance. No method here frees an id.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Fast interceptor instances by int id. Ids up to Id.IgnoreReentrantCheckOnBeginMarker are reserved (their begin
 * skips the reentrancy check); bound instances get the ids after it, one per class.
 */
public class FastInterceptorClassRegistry implements IFastInterceptorClassRegistry
{
   public enum Id
   {
      IgnoreReentrantCheckOnBeginMarker
   }

   private static final int MAX_INTERCEPTORS = 1024;

   private final AtomicReferenceArray<IFastMethodInterceptor> instances =
           new AtomicReferenceArray<IFastMethodInterceptor>(MAX_INTERCEPTORS);
   private final ConcurrentHashMap<String, Integer> idsByClassName = new ConcurrentHashMap<String, Integer>();
   private final ConcurrentHashMap<String, String> namesByClassName = new ConcurrentHashMap<String, String>();
   private final ConcurrentHashMap<String, Class<?>> classesByName = new ConcurrentHashMap<String, Class<?>>();
   /**
    * Id has one constant, ordinal 0, so the first bound class gets id 1 and slot 0 stays empty.
    */
   private int nextId = Id.IgnoreReentrantCheckOnBeginMarker.ordinal() + 1;

   public synchronized int bindFastInterceptorInstance(IFastMethodInterceptor interceptor)
   {
      Class<?> c = interceptor.getClass();
      Integer id = idsByClassName.get(c.getName());
      if (id == null)
      {
         // With 1024 slots, ids 1 to 1023 can be handed out; the 1024th distinct class throws.
         if (nextId >= MAX_INTERCEPTORS)
         {
            throw new IllegalStateException("too many fast interceptors: " + c.getName());
         }
         id = nextId++;
         idsByClassName.put(c.getName(), id);
      }
      // The name comes from getName when the instance also extends AMethodInterceptor, otherwise
      // from the class name; a null getName falls back to the class name too.
      String name = interceptor instanceof AMethodInterceptor ? ((AMethodInterceptor) interceptor).getName() : null;
      if (name == null)
      {
         name = c.getName();
      }
      namesByClassName.put(c.getName(), name);
      classesByName.put(c.getName(), c);
      // The class is stored under both its class name and its interceptor name, so getFastClass
      // answers to either.
      classesByName.put(name, c);
      instances.set(id, interceptor);
      return id;
   }

   public IFastMethodInterceptor getFastInterceptorInstance(int interceptorId)
   {
      // An id outside 0 to 1023 gives null instead of an index exception; slot 0 and unbound ids
      // also hold null.
      return interceptorId >= 0 && interceptorId < MAX_INTERCEPTORS ? instances.get(interceptorId) : null;
   }

   public boolean shouldNotDispatchFMID(int interceptorId)
   {
      // So id 0 and any unbound or out-of-range id count as not dispatched.
      return getFastInterceptorInstance(interceptorId) == null;
   }

   public int getFastInterceptorId(Class<?> interceptorClass)
   {
      Integer id = idsByClassName.get(interceptorClass.getName());
      // An unbound class gives -1.
      return id == null ? -1 : id;
   }

   public String getInterceptorName(Class<?> interceptorClass)
   {
      return namesByClassName.get(interceptorClass.getName());
   }

   public Class<?> getFastClass(String name)
   {
      return classesByName.get(name);
   }
}
