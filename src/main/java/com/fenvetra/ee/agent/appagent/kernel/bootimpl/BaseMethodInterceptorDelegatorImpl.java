/*
 * Base delegator for method interception that holds two disable switches, a privileged-action
 * flag, a replaceable boot logger and one class-wide CallProfiler. isDisabled is true when either
 * the local switch (disable and enable) or the agent-wide switch (setAgentDisabled) is set.
 * safeWarn and safeError send messages through whichever boot logger is current.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IBaseMethodInterceptorDelegator;

public class BaseMethodInterceptorDelegatorImpl implements IBaseMethodInterceptorDelegator
{

	/**
	 * This default logger is used until setLogger replaces it. If setLogger is given null, both
	 * the first attempt and the retry in the safe logging methods throw.
	 */
	private IAgentBootLogger bootLogger = new DefaultBootLogger(this, null);


	protected volatile boolean agentDisabled;
	protected volatile boolean disabled;
	protected volatile boolean usePrivilegedAction;

	protected static volatile CallProfiler registeredDelegate;

   public enum CallType
   {
      METHOD_BEGIN, METHOD_END, SAFE_ON_METHOD_BEGIN, SAFE_ON_METHOD_END
   }

   public boolean isDisabled()
   {
      return disabled || agentDisabled;
   }

   @Override
   public void disable() {
      disabled = true;
   }

   public void enable() {
      disabled = false;
   }

   @Override
   public void setAgentDisabled(boolean disabled)
   {
      agentDisabled = disabled;
   }

   @Override
   public final void safeWarn(String message, Throwable ex){
      try
      {
         bootLogger.warn(message, ex);
      }
      catch (Throwable noop)
      {
         // The same warning is retried once. If the retry also throws, that exception propagates
         // to the caller.
         bootLogger.warn(message, ex);
      }
   }

   @Override
   public final void setUsePrivilegedAction(boolean useprivileges)
   {
      usePrivilegedAction = useprivileges;
   }

   @Override
   public final void safeError(Throwable ex)
   {
      try
      {
         // The first attempt logs only the message. If it throws, the retry passes the throwable
         // as well.
         bootLogger.warn(lookupString + ex.toString());
      }
      catch (Throwable noop)
      {
         bootLogger.warn(lookupString + ex.toString(), ex);
      }
   }

    @Override
   public final void setLogger(IAgentBootLogger bootLogger){
        this.bootLogger = bootLogger;
   }

   // Stores the delegate only if none has been registered yet
   public static final boolean registerDelegate(CallProfiler delegate){
      // Returns true only when this call's delegate was stored; a later call leaves the first
      // delegate in place.
      if(registeredDelegate == null){
         registeredDelegate = delegate;
         return true;
      }
      return false;
   }

   /**
    * This prefix is put in front of the exception text in safeError.
    */
   private static final String lookupString = decode("");

   // Strings are stored XOR-masked with a repeating five-value key
   private static String decode(String masked)
   {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 45;
               break;
            case 1:
               key = 20;
               break;
            case 2:
               key = 55;
               break;
            case 3:
               key = 6;
               break;
            default:
               key = 92;
               break;
         }
         // The key cycles by position modulo 5; for example, indexes 0, 5 and 10 all use 45.
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
