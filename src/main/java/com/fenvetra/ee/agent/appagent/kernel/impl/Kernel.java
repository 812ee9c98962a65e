/*
 * Builds the agent's runtime around an install directory. The constructor sets up the log, the
 * configuration, the controller link and the service life cycle; start then runs the two
 * schedulers, the services and a JVM shutdown hook. The started flag is shared by start, shutdown
 * and the status queries. Shutdown acts only while that flag is true and clears it first, so the
 * explicit call and the hook stop everything once. Services reach the kernel through its
 * KernelServiceContext, and type lookups go through the life cycle manager's started services.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ExitCallProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStatus;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.SafeErrorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AbstractErrorType;
import com.fenvetra.ee.agent.commonservices.ControllerStandIn;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentLogger2;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.agent.util.FileLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.SchedulerService;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;

/**
 * The agent's kernel: its directories, configuration, scheduler and services.
 */
public class Kernel extends ExitCallProvider implements IKernel, AgentKernel
{
   /** The services the kernel starts, in this order: the BCI engine first, the others use it. */
   static final String[] SERVICE_CLASS_NAMES = {
           "com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService",
           "com.fenvetra.ee.agent.appagent.services.jmxservice.PlatformJmxService",
           "com.fenvetra.ee.agent.appagent.services.agentdiagnostics.DiagnosticsService",
           "com.fenvetra.ee.agent.appagent.services.transactionmonitor.DeadlockDetectionService",
   };

   public static final String LOG_FILE_NAME = "agent.log";

   private static final Logger LOG = Logger.getLogger(Kernel.class.getName());

   private final String installDir;
   private final String logsDir;
   private final Instrumentation instrumentation;
   private final ControllerStandIn controller;
   private final ConfigManager configManager;
   private final ServiceLifeCycle lifeCycleManager;
   private final KernelServiceContext serviceContext;
   private final ServiceStatus serviceStatus = new ServiceStatus();
   /**
    * Only this scheduler reaches services through getScheduler; executor is used just by
    * AgentConfiguration and by the kernel's own start and stop.
    */
   private final SchedulerService scheduler = new SchedulerServiceImpl();
   private final SchedulerService executor = new SchedulerServiceImpl();
   /**
    * Level.toLevel maps a level name case-insensitively and falls back to DEBUG, so "warn" logs at
    * WARN and an unknown or null name logs at DEBUG.
    */
   private final DebugLog debugLog = new DebugLog()
   {
      public void sendLogEvent(String level, Object message, Throwable t)
      {
         LOG.log(Level.toLevel(level, Level.DEBUG), message, t);
      }
   };
   /**
    * Read without the lock by isStarted and the status queries, so volatile makes writes from
    * start and shutdown visible across threads.
    */
   private volatile boolean started;
   private volatile boolean disabled;
   private Thread shutdownHook;

   public Kernel(String installDir, Instrumentation instrumentation)
   {
      this(installDir, instrumentation, SERVICE_CLASS_NAMES);
   }

   Kernel(String installDir, Instrumentation instrumentation, String[] serviceClassNames)
   {
      this.installDir = installDir;
      // With installDir /opt/agent this gives /opt/agent/logs, which both the log file and
      // AgentCoreImpl's boot extension call use.
      this.logsDir = new File(installDir, "logs").getPath();
      this.instrumentation = instrumentation;
      // Runs before ConfigManager is built so that a failure to read the configuration file lands
      // in agent.log.
      initLog(new File(logsDir, LOG_FILE_NAME));
      // The controller link is named after the install directory's last element: /opt/agent gives
      // agent.
      this.controller = new ControllerStandIn(new File(installDir).getName());
      this.configManager = new ConfigManager(installDir, controller);
      // Only records the class names here; no service is created until start calls startAll.
      this.lifeCycleManager = new ServiceLifeCycle(this, serviceClassNames, new KernelEventReporter(controller));
      this.configManager.initialize(lifeCycleManager);
      this.serviceContext = new KernelServiceContext(this);
      // Both schedulers go to ConfigurationHolder here, before start has started either of them.
      ConfigurationHolder.setDelegate(new AgentConfiguration(scheduler, executor));
   }

   /** The agent's log goes to logs/agent.log unless log4j is configured otherwise. */
   private static void initLog(File logFile)
   {
      Logger root = Logger.getRootLogger();
      // An appender already on the root logger means log4j was configured elsewhere, and that
      // setup, level included, is left alone.
      if (!root.getAllAppenders().hasMoreElements())
      {
         try
         {
            // The result of mkdirs is not checked; if the directory is still missing, the
            // FileAppender constructor throws IOException, which is caught below.
            logFile.getParentFile().mkdirs();
            root.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c - %m%n"), logFile.getPath()));
            root.setLevel(Level.INFO);
         }
         catch (IOException e)
         {
            // Reported on stderr because log4j has no appender to write to in this case.
            System.err.println("Agent log " + logFile + " can't be written: " + e);
         }
      }
   }

   public void start() throws KernelStartException
   {
      try
      {
         LOG.info("Agent kernel starting in " + installDir);
         // The schedulers start before the services, since services may get the scheduler through
         // their context while starting.
         scheduler.start();
         executor.start();
         // startAll logs and skips a service that fails to load or start, so such a failure does
         // not abort start.
         lifeCycleManager.startAll();
         serviceStatus.setRegistered(true);
         started = true;
         shutdownHook = new Thread("agent-shutdown")
         {
            public void run()
            {
               shutdown();
            }
         };
         // The hook calls shutdown at JVM exit; if dispose already ran, the started check makes it
         // return at once.
         Runtime.getRuntime().addShutdownHook(shutdownHook);
         LOG.info("Agent kernel started: " + lifeCycleManager.getServices().size() + " services");
      }
      catch (Exception e)
      {
         throw new KernelStartException("Agent kernel start failed", e);
      }
   }

   /** Stops the services, in reverse order, then the scheduler. */
   public synchronized void shutdown()
   {
      if (!started)
      {
         return;
      }
      // Cleared first, so a shutdown call made on this thread by a stopping service returns at
      // once instead of stopping again.
      started = false;
      serviceStatus.setRegistered(false);
      lifeCycleManager.stopAll();
      scheduler.stop();
      executor.stop();
      configManager.shutdown();
      LOG.info("Agent kernel stopped");
   }

   boolean isStarted()
   {
      return started;
   }

   KernelServiceContext getServiceContext()
   {
      return serviceContext;
   }

   Scheduler getScheduler()
   {
      return scheduler;
   }

   // IKernel

   public String getInstallDir()
   {
      return installDir;
   }

   public String getLogsDir()
   {
      return logsDir;
   }

   public ServiceLifeCycle getLifeCycleManager()
   {
      return lifeCycleManager;
   }

   public ConfigManager getConfigManager()
   {
      return configManager;
   }

   public Instrumentation getInstrumentation()
   {
      return instrumentation;
   }

   // AgentKernel

   public AgentService getService(String serviceName)
   {
      return lifeCycleManager.getService(serviceName);
   }

   /** @return a service that is the transaction monitor, else the BCI engine's transaction monitor, or null */
   public TransactionContext getTransactionContext()
   {
      // The type lookup scans the started services in start order and returns the first instance,
      // so before start both this lookup and the fallback yield null.
      TransactionContext context = (TransactionContext) lifeCycleManager.getService(TransactionContext.class);
      if (context == null)
      {
         InstrumentationService engine = (InstrumentationService) lifeCycleManager.getService(InstrumentationService.class);
         context = engine == null ? null : engine.getTransactionMonitor();
      }
      return context;
   }

   public boolean isRunning()
   {
      return AgentEntryPoint.isInPreMain();
   }

   public boolean isInitialized()
   {
      return !started;
   }

   public boolean isDisabled()
   {
      return disabled;
   }

   public void reportAgentError(AbstractErrorType error)
   {
      LOG.error("Agent internal error: " + error);
   }

   public DebugLog getDebugLog()
   {
      return debugLog;
   }

   /** @return a handler that logs each error handed to it through the given logger, once per thread at a time */
   public SafeErrorHandler getDiagnostics(final AgentLogger2 agentLogger)
   {
      return new SafeErrorHandler()
      {
         // One flag per handler object, so handlers returned by separate calls don't see each
         // other's flag.
         private final ThreadLocal<Boolean> handling = new ThreadLocal<Boolean>();

         public void safeHandleError(Object source, Throwable error, Level level)
         {
            handling.set(Boolean.TRUE);
            try
            {
               agentLogger.log(source, error, level);
            }
            finally
            {
               // remove runs in finally, so the flag is cleared even when the logger throws, and
               // the thread no longer reads as handling.
               handling.remove();
            }
         }

         public boolean safeIsHandleErrorAlreadyCalled()
         {
            // True only while safeHandleError of this same handler is running on the calling
            // thread.
            return handling.get() != null;
         }
      };
   }

   public void afterInterceptorCall(MethodExecutionEnvironment methodExecutionEnvironment)
   {
   }

   public ServiceStatus getServiceRegistry()
   {
      return serviceStatus;
   }

   /** Nothing reads interceptor hooks back, so none is kept. */
   public void registerHook(String className, String methodName, int index, Class<?> interceptorClass)
   {
   }

   // ExitCallProvider

   public AgentLogger3 createLogWriter(String logsDir, String fileName) throws IOException
   {
      return new FileLogger(logsDir, fileName);
   }

   /** @return null: no exit call is tracked on this thread */
   public TransactionExitPointType getCurrentExitPointType()
   {
      return null;
   }

   /** The kernel has no use for the engine's manager. */
   public void setInstrumentationManager(Object instrumentationManager, boolean enabled)
   {
   }
}
