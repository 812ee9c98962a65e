package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Set;

public class ListRule extends FilterConfig {
   private static final AbstractMatchRule defaultRule = new DefaultFilter();
   private static final BaseMatcher matchAll = new MatchAll();

   public ListRule(String clsName) {
      this.add(new ClassNameFilter(new StringMatch(StringMatchType.EQUALS, clsName)));
      this.add(new InternalNameFilter(clsName.replace(".", "/")));
      this.setClassFilter(matchAll);
      this.add(new DefaultComponent());
   }

   public ListRule(String clsName, StringMatch methodMatch) {
      this(clsName);
      this.setAnnotationFilter(new StringMatchFilter(methodMatch));
   }

   public ListRule(String clsName, ModifierSpec m) {
      this(clsName);
      this.add(ModifierUtil.fromModifier(m));
   }

   public ListRule(String clsName, List<ModifierSpec> modifiers) {
      this(clsName);
      this.add(ModifierUtil.fromModifiers(modifiers));
   }

   public ListRule(String clsName, AbstractFilter annotationFilter) {
      this(clsName);
      this.setAnnotationFilter(annotationFilter);
   }

   public ListRule(StringMatch clsName) {
      int passCount = AgentFlags.passCount;
      this.add(new ClassNameFilter(clsName));
      StringMatch m = new StringMatch(clsName.getMatchType(), clsName.getMatchPattern().replace(".", "/"));
      this.add(new InternalNamePatternFilter(m));
      this.setClassFilter(matchAll);
      this.add(new DefaultComponent());
      if(AgentFlags.toggle) {
         passCount++;
         AgentFlags.passCount = passCount;
      }

   }

   public ListRule(StringMatch clsName, StringMatch methodMatch) {
      this(clsName);
      this.add(MatchFactory.create(methodMatch));
   }

   public ListRule(StringMatch clsName, ModifierSpec m) {
      this(clsName);
      this.add(ModifierUtil.fromModifier(m));
   }

   public ListRule(StringMatch clsName, List<ModifierSpec> modifiers) {
      this(clsName);
      this.add(ModifierUtil.fromModifiers(modifiers));
   }

   public ListRule(String classDotName, String[] paramSignature) {
      this(classDotName);
      Set set = CollectionUtil.toSet((Object[]) paramSignature);
      this.setAnnotationFilter(new NameSetFilter(set));
   }
}
