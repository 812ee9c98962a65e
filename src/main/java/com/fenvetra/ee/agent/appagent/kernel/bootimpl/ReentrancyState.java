package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Per-thread state of a delegator: whether the thread is inside an interceptor call, and which transformation.
 */
final class ReentrancyState
{
   private boolean active;
   private int transformationId;
   /**
    * Kept apart from transformationId: enter(int) never changes it, only
    * setCurrentTransformationId does.
    */
   private int currentTransformationId;

   boolean isActive()
   {
      return active;
   }

   /**
    * Leaves the transformation id from the last enter(int) in place.
    */
   void enter()
   {
      active = true;
   }

   void enter(int transformationId)
   {
      active = true;
      this.transformationId = transformationId;
   }

   void exit()
   {
      active = false;
   }

   int getTransformationId()
   {
      return transformationId;
   }

   int getCurrentTransformationId()
   {
      return currentTransformationId;
   }

   void setCurrentTransformationId(int currentTransformationId)
   {
      this.currentTransformationId = currentTransformationId;
   }
}
