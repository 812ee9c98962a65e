/*
 * Pairs an array of method invocation match conditions with an array of custom activity
 * definitions, as a mutable bean. Equality compares both arrays through CollectionEquality.
 * hashCode combines per-array hashes and caches the result in volatile fields, using the same
 * compute-once scheme and the same cache-reset rule as CustomActivityDefinition.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.HashUtil;

/**
 * Criteria specified on which custom activities are instantiated in call tree of BT processing.
 *
 */
public class CustomActivityMatchCriteria
{
     @ProtoExclude
     private static final long serialVersionUID = 1L;

     /**
      * Conditions on method invocation data.
      */
     @ProtoExclude
     private MethodInvocationDataMatchCondition[] conditions;

     /**
      * Definitions of custom activities.
      */
     @ProtoExclude
     private CustomActivityDefinition[] definitions;

     @ProtoExclude
     private transient volatile int cachedHashCode;

     @ProtoExclude
     private transient volatile boolean hashComputed;

     public CustomActivityMatchCriteria()
     {
     }


     /**
      * Returns the stored array itself, not a copy. Changing its elements alters this object's
      * equality, while any hash already cached stays as it was.
      */
     public MethodInvocationDataMatchCondition[] getConditions()
     {
          return conditions;
     }


     public void setConditions(MethodInvocationDataMatchCondition[] conditions)
     {
          this.conditions = conditions;
     }


     /**
      * Returns the stored array itself, so the same sharing applies as for the conditions array.
      */
     public CustomActivityDefinition[] getDefinitions()
     {
          return definitions;
     }


     public void setDefinitions(CustomActivityDefinition[] definitions)
     {
          this.definitions = definitions;
     }


     public int getCachedHashCode()
     {
          return cachedHashCode;
     }


     public void setCachedHashCode(int cachedHashCode)
     {
          this.cachedHashCode = cachedHashCode;
     }


     public boolean isHashComputed()
     {
          return hashComputed;
     }


     public void setHashComputed(boolean hashComputed)
     {
          this.hashComputed = hashComputed;
     }


     @Override
     public int hashCode()
     {
          if (!hashComputed)
          {
               // Takes the XOR of the two array hashes. If both arrays hash to the same value, the
               // result is 0. The hash is stored before the flag, so a thread that sees the flag
               // as true also sees this value.
               cachedHashCode = HashUtil.ofArray(conditions) ^ HashUtil.ofArray(definitions);
               hashComputed = true;
          }
          return cachedHashCode;
     }


     @Override
     public boolean equals(Object obj)
     {
          boolean isEqual = this == obj;
          if (!isEqual && obj instanceof CustomActivityMatchCriteria)
          {
               CustomActivityMatchCriteria other = (CustomActivityMatchCriteria) obj;

               // Both arrays must match under CollectionEquality. The identity check above has
               // already handled comparing an instance with itself.
               isEqual = CollectionEquality.areEqual(conditions, other.conditions) &&
                   CollectionEquality.areEqual(definitions, other.definitions);
          }
          return isEqual;
     }
}
