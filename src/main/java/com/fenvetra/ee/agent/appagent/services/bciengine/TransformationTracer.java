/*
 * Caches Class objects by name for classes whose class loader is null (the bootstrap loader), and
 * for names registered to be loaded through this class's own loader. The constructor fills the
 * cache from Instrumentation.getAllLoadedClasses and schedules BootstrapRefreshTask, whose run
 * calls expireCache after 300000 ms. Once lookups have been idle longer than that, bootstrap
 * entries are dropped and needsRefresh is set, so the next findClass rebuilds them. needsRefresh,
 * refreshScheduled and lastAccessTime are shared between lookup threads and the scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentHashMap;

public class TransformationTracer {
   private static final Logger log = Logger.getLogger(decode(prepare("")));
   private final ConcurrentHashMap<String, Class<?>> classCache;
   /// Placeholder stored for registered names; such classes are loaded through this class's loader on lookup
   private static final Class<?> sentinelClass;
   private final Instrumentation instrumentation;
   private static final long refreshIntervalMillis = 300000L;
   /**
    * Written by every findClass and read by expireCache to decide whether the cache has gone idle.
    */
   private volatile long lastAccessTime;
   private volatile boolean needsRefresh;
   /**
    * Guards against queuing a second refresh task while one is pending; cleared by expireCache
    * when its run ends.
    */
   private volatile boolean refreshScheduled;
   private final BootstrapRefreshTask refreshTask;
   private final Scheduler agentServices;
   private final AgentStatistics statistics;
   private static final String[] encodedStrings = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

   TransformationTracer(Instrumentation inst, InstrumentationService pInstSvc) {
      this(inst, pInstSvc, (Scheduler)null);
   }

   TransformationTracer(Instrumentation inst, InstrumentationService pInstSvc, Scheduler scheduler) {
      this.instrumentation = inst;
      this.statistics = pInstSvc.getStatistics();
      this.agentServices = scheduler != null?scheduler:ConfigurationHolder.getServiceComponent();
      this.refreshTask = new BootstrapRefreshTask(this);
      this.classCache = new ConcurrentKeyMap<>();
      // Forcing needsRefresh makes the constructor fill the cache at once and start the expiry
      // cycle.
      this.needsRefresh = true;
      this.refreshBootstrapClasses();
   }

   /**
    * Overwrites any class already cached under this name, so the next findClass loads it again
    * through this class's loader.
    */
   public void registerName(String name) {
      this.classCache.put(name, sentinelClass);
   }

   private void refreshBootstrapClasses() {
      int flag = AgentFlags.setting57;
      if(log.isTraceEnabled()) {
         log.trace(encodedStrings[2]);
      }

      // The full class list is fetched before taking the lock, so the costly call does not block
      // other holders of the monitor.
      Class[] allClasses = this.instrumentation.getAllLoadedClasses();
      synchronized(this) {
         // Rechecked under the lock: when several threads see needsRefresh, only the first
         // rebuilds and the others skip the loop.
         if(this.needsRefresh) {
            Class[] classes = allClasses;
            int length = allClasses.length;
            int index = 0;

            while(index < length) {
               Class c = classes[index];
               if(c.getClassLoader() == null) {
                  this.classCache.put(c.getName(), c);
                  if(log.isTraceEnabled()) {
                     log.trace(String.format(encodedStrings[1], new Object[]{c.getName()}));
                  }
               }

               ++index;
               // With AgentFlags.setting57 nonzero the loop stops after the first class.
               if(flag != 0) {
                  break;
               }
            }

            this.needsRefresh = false;
            // Counting the refresh as an access restarts the idle window, so expireCache cannot
            // clear the cache it just filled.
            this.lastAccessTime = System.currentTimeMillis();
            this.scheduleRefresh();
            this.notifyAll();
         }
      }

      // Incremented even when another thread already did the rebuild and this call skipped it.
      if(this.statistics != null) {
         this.statistics.incrementNumberOfBootstrapRefreshes(1);
      }

   }

   private synchronized void scheduleRefresh() {
      if(!this.refreshScheduled) {
         // Schedules on ConfigurationHolder's service component; the task runs once, and
         // expireCache decides whether to queue it again.
         ConfigurationHolder.getServiceComponent().schedule(this.refreshTask, refreshIntervalMillis, AgentTimeUnit.MILLISECONDS);
         this.refreshScheduled = true;
      }

   }

   public Class<?> findClass(String name) {
      int flag = AgentFlags.setting57;
      boolean traceEnabled = log.isTraceEnabled();
      if(traceEnabled) {
         log.trace(String.format(encodedStrings[7], new Object[]{name}));
      }

      this.lastAccessTime = System.currentTimeMillis();
      // A lookup after expiry rebuilds the bootstrap entries before reading the map.
      if(this.needsRefresh) {
         this.refreshBootstrapClasses();
      }

      Class klass = (Class)this.classCache.get(name);
      // The sentinel marks a registered name that has not been loaded yet. The first lookup loads
      // it and caches the real Class.
      if(klass == sentinelClass) {
         try {
            klass = sentinelClass.getClassLoader().loadClass(name);
            this.classCache.put(name, klass);
         } catch (ClassNotFoundException e) {
            log.error(String.format(encodedStrings[6], new Object[]{e, name}), e);
            klass = null;
            // Removing the entry means later lookups return null without trying to load the class
            // again.
            this.classCache.remove(name);
         }
      }

      // With setting57 at zero, a found class counts as a lookup and a null result as a miss.
      if(this.statistics != null) {
         if(klass != null) {
            this.statistics.incrementNumberOfBootstrapClassLookups(1);
            if(flag != 0) {
               this.statistics.incrementNumberOfBootstrapClassLoadMisses(1);
            }
         } else {
            this.statistics.incrementNumberOfBootstrapClassLoadMisses(1);
         }
      }

      if(traceEnabled) {
         if(klass == null) {
            log.trace(String.format(encodedStrings[5], new Object[]{name}));
            if(flag == 0) {
               return klass;
            }
         }

         log.trace(String.format(encodedStrings[4], new Object[]{name}));
      }

      return klass;
   }

   synchronized void expireCache() {
      // Example: last access at t, task run at t+300000 gives a gap of exactly 300000, which is
      // not greater, so the cache stays and the task is rescheduled. The run at t+600000 expires
      // it.
      if(!this.needsRefresh && System.currentTimeMillis() - this.lastAccessTime > refreshIntervalMillis) {
         // the bootstrap classes are looked up again on the next refresh; registered names stay
         this.classCache.values().removeIf(c -> c.getClassLoader() == null);
         if(log.isDebugEnabled()) {
            log.debug(encodedStrings[0]);
         }

         this.needsRefresh = true;
      }

      this.refreshScheduled = false;
      // After expiry no task is queued; the next refresh from findClass schedules one again.
      if(!this.needsRefresh) {
         this.scheduleRefresh();
      }

   }

   /**
    * Same lookup as findClass, but it throws ClassNotFoundException instead of returning null.
    */
   public Class<?> resolveClass(String name) throws ClassNotFoundException {
      String canonicalName = name.replace("", "");
      Class klass = this.findClass(canonicalName);
      if(klass == null) {
         throw new ClassNotFoundException(String.format(encodedStrings[3], new Object[]{canonicalName}));
      } else {
         return klass;
      }
   }

   static {
      sentinelClass = TransformationTracer.class;
   }

   /**
    * Only a one-character input is changed, by XOR with a fixed key; longer input passes through
    * to decode unchanged.
    */
   private static char[] prepare(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 102);
      }

      return chars;
   }

   /**
    * Each character is XORed with one of five keys chosen by index mod 5. The array is changed in
    * place, and the resulting string is interned.
    */
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 121;
            break;
         case 1:
            key = 45;
            break;
         case 2:
            key = 98;
            break;
         case 3:
            key = 123;
            break;
         default:
            key = 102;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
