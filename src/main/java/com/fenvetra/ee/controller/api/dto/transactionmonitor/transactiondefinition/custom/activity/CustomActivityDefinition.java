/*
 * Holds one custom activity definition as a mutable bean: a match type, a name and an optional
 * data gatherer config. Fields are set through the two-argument constructor or the setters.
 * Equality compares all three fields. hashCode combines the same three fields and caches the
 * result in two volatile fields, so the hash is computed once per instance unless the cache flag
 * is cleared.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.ProtoExclude;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.HashUtil;

/**
 * Defines a custom activity as a pojo to instrument and a data gatherer config.
 *
 */
public class CustomActivityDefinition
{
     @ProtoExclude
     private static final long serialVersionUID = 1L;

     @ProtoExclude
     private POJOMatchType matchType;

     @ProtoExclude
     private String name;

     @ProtoExclude
     private MethodInvocationDataGathererConfig dataGathererConfig;

     /**
      * Holds the hashCode result; it is only meaningful while hashComputed is true, and transient
      * so it stays out of any serialized form.
      */
     @ProtoExclude
     private transient volatile int cachedHashCode;

     @ProtoExclude
     private transient volatile boolean hashComputed;

     public CustomActivityDefinition()
     {
     }


     /**
      * Leaves dataGathererConfig null; set it separately with setDataGathererConfig.
      */
     public CustomActivityDefinition(POJOMatchType matchType, String name)
     {
          this.matchType = matchType;
          this.name = name;
     }


     public MethodInvocationDataGathererConfig getDataGathererConfig()
     {
          return dataGathererConfig;
     }


     public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig)
     {
          this.dataGathererConfig = dataGathererConfig;
     }


     public POJOMatchType getMatchType()
     {
          return matchType;
     }


     public void setMatchType(POJOMatchType matchType)
     {
          this.matchType = matchType;
     }


     public String getName()
     {
          return name;
     }


     public void setName(String name)
     {
          this.name = name;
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


     /**
      * Passing false makes the next hashCode call recompute from the current fields. The field
      * setters never touch this flag, so a hash cached before a field changes stays in use until
      * it is cleared here.
      */
     public void setHashComputed(boolean hashComputed)
     {
          this.hashComputed = hashComputed;
     }


     @Override
     public int hashCode()
     {
          if (!hashComputed)
          {
               // The hash is stored before the flag is set. Both fields are volatile, so a thread
               // that reads hashComputed as true also sees this value. Two threads racing through
               // here both store the same result.
               cachedHashCode = HashUtil.combine(matchType, name, dataGathererConfig);
               hashComputed = true;
          }
          return cachedHashCode;
     }


     @Override
     public boolean equals(Object obj)
     {
          boolean isEqual = this == obj;
          if (!isEqual && obj instanceof CustomActivityDefinition)
          {
               CustomActivityDefinition other = (CustomActivityDefinition) obj;

               // All three fields must match under CollectionEquality. A null or a different type
               // never reaches this line, because instanceof is false for both, and the identity
               // check above already settles comparing an instance with itself.
               isEqual = CollectionEquality.areEqual(matchType, other.matchType) && CollectionEquality.areEqual(name, other.name) &&
                   CollectionEquality.areEqual(dataGathererConfig, other.dataGathererConfig);
          }
          return isEqual;
     }
}
