/*
 * FilterConfig preset that derives both its method filter and its class filter from one
 * StringMatch and takes the annotation filter from the caller. Every instance uses the same shared
 * ClassRuleType as its exclusions.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchConfig extends FilterConfig {
   private static final Rule defaultExclusions = new ClassRuleType();

   public StringMatchConfig(StringMatch match, AbstractFilter annotationFilter) {
      this.setMethodFilter(new RequestNameRule(match));
      this.setExclusions(defaultExclusions);
      this.setClassFilter(new ClassNameMatcher(match));
      this.setAnnotationFilter(annotationFilter);
   }
}
