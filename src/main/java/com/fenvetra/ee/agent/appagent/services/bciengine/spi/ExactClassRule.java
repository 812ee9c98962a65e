/*
 * Builds a FilterConfig for classes named by an exact string or by a StringMatch. The method
 * filter is a NameMatcher, the exclusions are pattern-based, the class filter is the shared
 * MatchAll and the annotation filter is NotEqualFilter. The other constructors chain to one of
 * those two and then call setAnnotationFilter or setExclusions again with their extra argument.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.List;

public class ExactClassRule extends FilterConfig {

     private static final AbstractMatchRule defaultFilter = new DefaultFilter();
     private static final BaseMatcher anyMatcher = new MatchAll();

    public ExactClassRule(String className) {
        super();

        setMethodFilter(new NameMatcher(new StringMatch(StringMatchType.EQUALS, className)));
        // The String form passes the whole name through PatternUtil.normalize, while the
        // StringMatch form normalizes only the pattern text and keeps the match type.
        setExclusions(new PatternMatcher(PatternUtil.normalize(className)));
        setClassFilter(anyMatcher);
        setAnnotationFilter(new NotEqualFilter());
    }

    public ExactClassRule(String className, AbstractFilter filter) {
        this(className);
        setAnnotationFilter(filter);
    }

    public ExactClassRule(String className, StringMatch filter) {
        this(className);
        setAnnotationFilter(new StringMatchFilter(filter));
    }

     public ExactClassRule (String className, Modifier2 modifier) {
        this(className);
        setAnnotationFilter(ModifierUtil.forModifier(modifier));
    }


    public ExactClassRule (String className, List<Modifier2> modifier) {
        this(className);
        setAnnotationFilter(ModifierUtil.forModifiers(modifier));
    }

    public ExactClassRule (StringMatch match, Modifier2 modifier) {
        this(match);
        setAnnotationFilter(ModifierUtil.forModifier(modifier));
    }

    public ExactClassRule (StringMatch match, List<Modifier2> modifier) {
        this(match);
        setAnnotationFilter(ModifierUtil.forModifiers(modifier));
    }

    public ExactClassRule(StringMatch match) {

        setMethodFilter(new NameMatcher(match));
        // A new StringMatch is built that keeps the caller's match type but carries the normalized
        // pattern text.
        StringMatch newMatch = new StringMatch(match.getMatchType(), PatternUtil.normalize(match.getMatchPattern()));
        setExclusions(new ClassPatternMatcher(newMatch));
        setClassFilter(anyMatcher);
        setAnnotationFilter(new NotEqualFilter());
    }


    public ExactClassRule(StringMatch match, StringMatch filter) {
        this(match);
        // The exclusions from MatchFactory are set after the ClassPatternMatcher that the chained
        // constructor already set.
        Rule excludes = MatchFactory.fromMatch(filter);
        setExclusions(excludes);
    }

}
