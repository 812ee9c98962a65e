/*
 * Orders custom match point definitions by their rule priority, highest first: priorities 5 and 2
 * compare as 2 - 5 = -3, so the 5 sorts ahead.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.Comparator;

public class MatchPointPriorityComparator
  implements Comparator<CustomMatchPointDefinition>
{
  public int compare(CustomMatchPointDefinition custom1, CustomMatchPointDefinition custom2)
  {
    return custom2.getMatchPointRule().getPriority() - custom1.getMatchPointRule().getPriority();
  }
}
