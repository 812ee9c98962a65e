package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricManager;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the kernel's services by class name through the kernel's class loader, in the kernel's order, and starts
 * them: for each setServiceContext, configure, start; then allServicesStarted on all of them. A service whose class
 * can't be loaded or created, or that fails to start, is logged and left out; the others go on.
 */
public class ServiceLifeCycle implements LifeCycleManager
{
   private static final Logger LOG = Logger.getLogger(ServiceLifeCycle.class.getName());

   private final Kernel kernel;
   private final String[] serviceClassNames;
   private final EventReporter eventReporter;
   /**
    * Only cleared here; others fill it through getApplicationRegistry(). getService(String) looks
    * here after componentRegistry.
    */
   private final Map<String, AgentService> applicationRegistry = Collections.synchronizedMap(new LinkedHashMap<String, AgentService>());
   private final Map<String, AgentService> componentRegistry = Collections.synchronizedMap(new LinkedHashMap<String, AgentService>());
   /** the started services, in start order */
   private final List<AgentService> services = new CopyOnWriteArrayList<AgentService>();
   private final Notifier notifier = new Notifier();

   ServiceLifeCycle(Kernel kernel, String[] serviceClassNames, EventReporter eventReporter)
   {
      this.kernel = kernel;
      this.serviceClassNames = serviceClassNames;
      this.eventReporter = eventReporter;
   }

   public Map<String, AgentService> getApplicationRegistry()
   {
      return applicationRegistry;
   }

   public Map<String, AgentService> getComponentRegistry()
   {
      return componentRegistry;
   }

   public EventReporter getEventReporter()
   {
      return eventReporter;
   }

   /** @return null: the agent has no metric generator of its own, metrics go to the controller */
   public MetricManager getMetricGenerator()
   {
      return null;
   }

   /** @return null: the maker's public API is outside this build */
   public IMetricAndEventReporter getMetricAndEventReporter()
   {
      return null;
   }

   /** @return null: the maker's public API is outside this build */
   public IEndUserMonitoringDelegate getEndUserMonitoringDelegate()
   {
      return null;
   }

   public InstrumentationContext getLifeCycleState()
   {
      return kernel.getServiceContext();
   }

   /** @return the first service created that is of that type, or null */
   public Object getService(Class<?> type)
   {
      // Looks only at services that started and are not stopped, so one that failed is never
      // returned.
      for (AgentService service : services)
      {
         if (type.isInstance(service))
         {
            return service;
         }
      }
      return null;
   }

   public AgentService getService(String name)
   {
      AgentService service = componentRegistry.get(name);
      // A component name shadows an application service of the same name.
      return service != null ? service : applicationRegistry.get(name);
   }

   List<AgentService> getServices()
   {
      return services;
   }

   public void startAll()
   {
      List<AgentService> started = new ArrayList<AgentService>();
      for (String className : serviceClassNames)
      {
         AgentService service;
         try
         {
            // Loaded and initialized through the kernel's loader; a missing class or a throwing
            // constructor skips only this service.
            service = (AgentService) Class.forName(className, true, Kernel.class.getClassLoader()).newInstance();
         }
         catch (Throwable t)
         {
            LOG.warn("Agent service " + className + " not available, skipped: " + t, t);
            continue;
         }
         try
         {
            // A throw from getName() counts as a failed start.
            String name = service.getName();
            // the first service registered under a name keeps it
            if (name != null && !componentRegistry.containsKey(name))
            {
               componentRegistry.put(name, service);
            }
            service.setServiceContext(kernel.getServiceContext());
            // Configured by simple class name: BciEngineService reads the keys
            // "BciEngineService.x", not keys under getName().
            service.configure(kernel.getConfigManager().getServiceConfig(service.getClass().getSimpleName()).getConfigData());
            service.start();
         }
         catch (Throwable t)
         {
            // Drops the name this service took, if any; a name held by an earlier service stays.
            componentRegistry.values().remove(service);
            LOG.error("Agent service " + className + " failed to start", t);
            continue;
         }
         // Added only after start() returned, so getService(Class) and stopAll never see a service
         // that failed to start.
         services.add(service);
         started.add(service);
         LOG.info("Agent service started: " + className);
         // Observers hear of each service as it starts, before any allServicesStarted.
         notifier.changed(service);
      }
      // A second pass over only the services started in this call, in start order; a throw is
      // logged and the service stays started.
      for (AgentService service : started)
      {
         try
         {
            service.allServicesStarted();
         }
         catch (Throwable t)
         {
            LOG.error("Agent service " + service.getClass().getName() + " failed after the start", t);
         }
      }
   }

   public void shutdownComponent(String key)
   {
      // Also drops it from services; if stop fails it stays in services though its name is gone.
      AgentService service = componentRegistry.remove(key);
      if (service != null)
      {
         stop(service);
      }
   }

   public void stopAll()
   {
      // Reverse of start order, so the BCI engine stops last; the copy is needed because stop()
      // removes from services.
      List<AgentService> reversed = new ArrayList<AgentService>(services);
      Collections.reverse(reversed);
      for (AgentService service : reversed)
      {
         stop(service);
      }
   }

   private void stop(AgentService service)
   {
      try
      {
         service.stop();
         // Removed only on a clean stop; a service that throws, UnsupportedOperationException
         // included, stays listed and is tried again by the next stopAll.
         services.remove(service);
         notifier.changed(service);
      }
      catch (UnsupportedOperationException e)
      {
         LOG.info("Agent service " + service.getClass().getName() + " stops with the JVM");
      }
      catch (Throwable t)
      {
         LOG.error("Agent service " + service.getClass().getName() + " failed to stop", t);
      }
   }

   public void reset()
   {
      stopAll();
      // Also drops services whose stop failed.
      services.clear();
      componentRegistry.clear();
      applicationRegistry.clear();
   }

   public void addObserver(Observer observer)
   {
      notifier.addObserver(observer);
   }

   public void removeObserver(Observer observer)
   {
      notifier.deleteObserver(observer);
   }

   /** tells the observers of each service started or stopped */
   private static final class Notifier extends Observable
   {
      void changed(Object service)
      {
         // Needed on every call: Observable skips notifyObservers unless the changed flag is set.
         setChanged();
         notifyObservers(service);
      }
   }
}
