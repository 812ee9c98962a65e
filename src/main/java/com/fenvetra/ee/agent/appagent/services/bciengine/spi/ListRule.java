/*
 * Builds a FilterConfig that targets a single class, given either as a dotted name or as a
 * StringMatch pattern. Each constructor family starts from its base constructor, which sets the
 * method filter from the class name, the exclusions from its slash-separated form, a match-all
 * class filter and a NotEqualFilter annotation filter. The extended constructors call this(...)
 * first and then replace only the annotation filter, built from a method match, one or more
 * modifiers, a supplied filter or a parameter-signature set, so their setter overrides the base
 * default.
 */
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
      this.setMethodFilter(new NamedMatchTypeFilter(new StringMatch(StringMatchType.EQUALS, clsName)));
      // Converts the dotted name to slash form, for example "com.x.Foo" becomes "com/x/Foo".
      this.setExclusions(new ExactSlashNameFilter(clsName.replace(".", "/")));
      this.setClassFilter(matchAll);
      this.setAnnotationFilter(new NotEqualFilter());
   }

   public ListRule(String clsName, StringMatch methodMatch) {
      this(clsName);
      this.setAnnotationFilter(new StringMatchFilter(methodMatch));
   }

   public ListRule(String clsName, Modifier2 m) {
      this(clsName);
      this.setAnnotationFilter(ModifierUtil.forModifier(m));
   }

   public ListRule(String clsName, List<Modifier2> modifiers) {
      this(clsName);
      this.setAnnotationFilter(ModifierUtil.forModifiers(modifiers));
   }

   public ListRule(String clsName, AbstractFilter annotationFilter) {
      this(clsName);
      this.setAnnotationFilter(annotationFilter);
   }

   public ListRule(StringMatch clsName) {
      int passCount = AgentFlags.passCount;
      this.setMethodFilter(new NamedMatchTypeFilter(clsName));
      // The exclusions get the normalized pattern, while the method filter keeps the raw match
      // passed in.
      StringMatch m = PatternUtil.normalize(clsName);
      this.setExclusions(new PatternSlashNameFilter(m));
      this.setClassFilter(matchAll);
      this.setAnnotationFilter(new NotEqualFilter());
      if(AgentFlags.toggle) {
         passCount++;
         AgentFlags.passCount = passCount;
      }

   }

   public ListRule(StringMatch clsName, StringMatch methodMatch) {
      this(clsName);
      this.setAnnotationFilter(MatchFactory.create(methodMatch));
   }

   public ListRule(StringMatch clsName, Modifier2 m) {
      this(clsName);
      this.setAnnotationFilter(ModifierUtil.forModifier(m));
   }

   public ListRule(StringMatch clsName, List<Modifier2> modifiers) {
      this(clsName);
      this.setAnnotationFilter(ModifierUtil.forModifiers(modifiers));
   }

   public ListRule(String classDotName, String[] paramSignature) {
      this(classDotName);
      // As a Set, duplicate entries in paramSignature collapse into one.
      Set set = CollectionUtil.toSet((Object[]) paramSignature);
      this.setAnnotationFilter(new NameSetFilter(set));
   }
}
