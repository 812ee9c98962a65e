/*
 * Serializable holder for one call graph, reached through its single root CallElement, which
 * callers read and replace through the accessors.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class CallGraph implements SingularitySerializable
{
   private static final long serialVersionUID = 1L;

   private CallElement root;

   public CallElement getRoot()
   {
      return root;
   }

   public void setRoot(CallElement root)
   {
      this.root = root;
   }
}
