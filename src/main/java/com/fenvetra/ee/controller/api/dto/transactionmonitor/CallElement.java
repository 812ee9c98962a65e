package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of a snapshot call graph: a call with its time, its exit calls and its child calls.
 * Children and exit calls are gathered in lists and turned into arrays by {@link #flatten()}.
 */
public class CallElement implements SingularitySerializable
{
   private static final long serialVersionUID = 1L;

   private CallType type;
   private String className;
   private String methodName;
   private String[] names;
   private int timeSpentInMilliSec;
   private int lineNumber;
   private CallElement[] children;
   private SnapshotExitCall[] exitCalls;

   /**
    * Transient: only the arrays built by flatten are serialized; these lists and the resolved call
    * are not.
    */
   private transient List<CallElement> childList;
   private transient List<SnapshotExitCall> exitCallList;
   private transient ResolvedCall resolvedCall;

   public CallType getType()
   {
      return type;
   }

   public void setType(CallType type)
   {
      this.type = type;
   }

   public String getClassName()
   {
      return className;
   }

   public void setClassName(String className)
   {
      this.className = className;
   }

   public String getMethodName()
   {
      return methodName;
   }

   public void setMethodName(String methodName)
   {
      this.methodName = methodName;
   }

   public String[] getNames()
   {
      return names;
   }

   public void setNames(String[] names)
   {
      this.names = names;
   }

   public int getTimeSpentInMilliSec()
   {
      return timeSpentInMilliSec;
   }

   public void setTimeSpentInMilliSec(int timeSpentInMilliSec)
   {
      this.timeSpentInMilliSec = timeSpentInMilliSec;
   }

   public int getLineNumber()
   {
      return lineNumber;
   }

   public void setLineNumber(int lineNumber)
   {
      this.lineNumber = lineNumber;
   }

   public ResolvedCall getResolvedCall()
   {
      return resolvedCall;
   }

   public void setResolvedCall(ResolvedCall resolvedCall)
   {
      this.resolvedCall = resolvedCall;
   }

   public CallElement[] getChildren()
   {
      return children;
   }

   public SnapshotExitCall[] getExitCalls()
   {
      return exitCalls;
   }

   public void addChild(CallElement child)
   {
      // Created lazily, so an element that is never given a child keeps a null children array, not
      // an empty one.
      if (childList == null)
      {
         childList = new ArrayList<CallElement>();
      }
      childList.add(child);
   }

   /**
    * Adds an exit call; one to the same exit point, component and detail as an earlier one
    * is merged into it (counts, errors and times add up).
    */
   public void addExitCall(SnapshotExitCall exitCall)
   {
      if (exitCallList == null)
      {
         exitCallList = new ArrayList<SnapshotExitCall>();
      }
      for (SnapshotExitCall known : exitCallList)
      {
         // A duplicate is folded into the earlier call and is neither linked to this element nor
         // flagged as added.
         if (sameExit(known, exitCall))
         {
            known.incrementCount(exitCall.getCount());
            known.incrementErrorCount(exitCall.getErrorCount());
            known.addTimeTaken(exitCall.getTimeTakenInMillis());
            return;
         }
      }
      exitCall.setCallElement(this);
      exitCall.setAddedToCG(true);
      exitCallList.add(exitCall);
   }

   private static boolean sameExit(SnapshotExitCall a, SnapshotExitCall b)
   {
      // The earlier call's exit point must not be null; the component id and detail may be.
      return a.getExitPointCall().equals(b.getExitPointCall())
            && Objects.equals(a.getToComponentId(), b.getToComponentId())
            && Objects.equals(a.getDetailString(), b.getDetailString());
   }

   /** Moves the gathered children and exit calls into the arrays that are sent. */
   public void flatten()
   {
      if (childList != null)
      {
         // Children added after flatten start a new list, and the next flatten replaces the array
         // rather than appending to it.
         children = childList.toArray(new CallElement[childList.size()]);
         childList = null;
      }
      if (exitCallList != null)
      {
         // Exit calls added after flatten are not merged with those already moved into the array.
         exitCalls = exitCallList.toArray(new SnapshotExitCall[exitCallList.size()]);
         exitCallList = null;
      }
   }

   /** Clears this element for reuse from {@link CallElementPool}. */
   public void reset()
   {
      // The transient lists and the resolved call are cleared too, so a pooled element carries
      // nothing over.
      type = null;
      className = null;
      methodName = null;
      names = null;
      timeSpentInMilliSec = 0;
      lineNumber = 0;
      children = null;
      exitCalls = null;
      childList = null;
      exitCallList = null;
      resolvedCall = null;
   }

   @Override
   public String toString()
   {
      // Example: class Foo, method run and 12 ms give Foo.run:12.
      return className + "." + methodName + ":" + timeSpentInMilliSec;
   }
}
