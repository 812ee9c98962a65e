package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.SafeErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AbstractErrorType;
import com.fenvetra.ee.agent.util.AgentLogger2;

/**
 * The kernel as the boot side sees it (JavaAgentBootExtension.getBootServiceProvider()).
 */
public interface AgentKernel
{
   AgentService getService(String serviceName);

   TransactionContext getTransactionContext();

   /** @return true while the agent's start (premain) runs */
   boolean isRunning();

   /** @return true until the kernel has started its services */
   boolean isInitialized();

   boolean isDisabled();

   void reportAgentError(AbstractErrorType error);

   DebugLog getDebugLog();

   /** @return the kernel's error handler for that logger: it logs the errors handed to it through that logger */
   SafeErrorHandler getDiagnostics(AgentLogger2 agentLogger);

   /**
    * Called from the boot side after an interceptor call, with that call's execution environment.
    */
   void afterInterceptorCall(MethodExecutionEnvironment methodExecutionEnvironment);

   /**
    * Returns the single ServiceStatus the kernel creates, which tells whether the agent's services
    * are up.
    */
   ServiceStatus getServiceRegistry();

   void registerHook(String className, String methodName, int index, Class<?> interceptorClass);

   /**
    * Receives the agent's debug log events, with the level given by name.
    */
   interface DebugLog
   {
      void sendLogEvent(String level, Object message, Throwable t);
   }
}
