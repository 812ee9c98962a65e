/*
 * Maps each CallType ordinal to the case number a switch uses.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BaseMethodInterceptorDelegatorImpl.CallType;

/**
 * Case numbers of the call types, as DispatchTask switches on them.
 */
final class CallTypeMap
{
   /**
    * The array is sized from CallType.values(), so any type not assigned below keeps 0, which is
    * outside cases 1 to 4.
    */
   static final int[] caseIndex = new int[CallType.values().length];

   static
   {
      caseIndex[CallType.METHOD_BEGIN.ordinal()] = 1;
      caseIndex[CallType.METHOD_END.ordinal()] = 2;
      caseIndex[CallType.SAFE_ON_METHOD_BEGIN.ordinal()] = 3;
      caseIndex[CallType.SAFE_ON_METHOD_END.ordinal()] = 4;
   }

   private CallTypeMap()
   {
   }
}
