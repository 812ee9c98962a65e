package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Summed timings of one transformation id.
 */
public class MethodStats
{
   /**
    * Begin and end sides each keep a summed time and a call count.
    */
   public int transformationId;
   public long beginTime;
   public long beginCount;
   public long endTime;
   public long endCount;
}
