/*
 * Holds the resolved names of one call in a fixed-length array, plus its call type and full class
 * name. Each n-string setter writes its last slot and then calls the next smaller setter, so every
 * chain ends in oneStringSet, which writes slot 0 and the type. reset clears all of this but keeps
 * the array length, so an instance can be filled again.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

import java.io.Serializable;

/**
 * The resolved names of a call (1 to 4 strings), pooled by {@link ResolvedCallPool} by name count.
 */
public class ResolvedCall implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String[] callNames;
   private CallType callType;
   private String fullClassName;

   /**
    * nameCount fixes the array length for the object's life; a setter that writes more names
    * throws ArrayIndexOutOfBoundsException, e.g. threeStringSet on a length-2 instance fails at
    * slot 2 before any slot or the type is written.
    */
   public ResolvedCall(int nameCount)
   {
      callNames = new String[nameCount];
   }

   public void oneStringSet(String first, CallType callType)
   {
      callNames[0] = first;
      this.callType = callType;
   }

   public void twoStringSet(String first, String second, CallType callType)
   {
      callNames[1] = second;
      oneStringSet(first, callType);
   }

   public void threeStringSet(String first, String second, String third, CallType callType)
   {
      callNames[2] = third;
      twoStringSet(first, second, callType);
   }

   public void fourStringSet(String first, String second, String third, String fourth, CallType callType)
   {
      callNames[3] = fourth;
      threeStringSet(first, second, third, callType);
   }

   /**
    * Returns the internal array itself, so writes by the caller change this object.
    */
   public String[] getCallNames()
   {
      return callNames;
   }

   public CallType getCallType()
   {
      return callType;
   }

   public String getFullClassName()
   {
      return fullClassName;
   }

   public void setFullClassName(String fullClassName)
   {
      this.fullClassName = fullClassName;
   }

   /** Clears the names and type; the number of names stays. */
   public void reset()
   {
      for (int i = 0; i < callNames.length; i++)
      {
         callNames[i] = null;
      }
      callType = null;
      fullClassName = null;
   }
}
