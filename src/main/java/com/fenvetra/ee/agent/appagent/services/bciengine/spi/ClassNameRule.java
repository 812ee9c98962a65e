/*
 * Builds a FilterConfig from a class name, given either as an exact string or as a StringMatch
 * pattern. Every constructor ends in one of two base constructors, and each base constructor calls
 * setMethodFilter, setExclusions, setClassFilter and setAnnotationFilter once. The other
 * constructors then call one or two of those setters again, so their arguments are set after the
 * defaults. Both bases use MatchAll as the class filter and NotEqualFilter as the annotation
 * filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Set;

public class ClassNameRule
    extends FilterConfig {

    /**
     * A single MatchAll instance, set as the class filter by both base constructors; some
     * overloads then pass their own BaseMatcher instead.
     */
    private static final BaseMatcher anyMatcher = new MatchAll();

    public ClassNameRule(String exactClassName,AbstractFilter filter) {

        this(exactClassName);
        setAnnotationFilter(filter);
    }

     public ClassNameRule(String exactClassName,BaseMatcher m,AbstractFilter filter) {

        // Runs the exact-name setup, then sets the given AbstractFilter, and only then the
        // BaseMatcher, so the matcher is set after the MatchAll default.
        this(exactClassName,filter);
        setClassFilter(m);
    }

    public ClassNameRule(String exactClassName) {

        setMethodFilter(new ExactNameMatcher(new StringMatch(StringMatchType.EQUALS, exactClassName)));
        // Exclusions get the name in slash form, for example com.acme.Foo becomes com/acme/Foo; a
        // null name throws NullPointerException at this replace call.
        setExclusions(new ExactNameFilter(exactClassName.replace(".", "/")));
        setClassFilter(anyMatcher);
        setAnnotationFilter(new NotEqualFilter());
    }
    
    public ClassNameRule(String exactClassName, StringMatch filter) {

        this(exactClassName);
        setAnnotationFilter(new StringMatchFilter(filter));
    }

    public ClassNameRule(String exactClassName, BaseMatcher m, StringMatch filter) {

        this(exactClassName, filter);
        setClassFilter(m);
    }

    public ClassNameRule(String exactClassName, BaseMatcher m, Modifier2 u) {

        this(exactClassName);
        setClassFilter(m);
        setAnnotationFilter(ModifierUtil.forModifier(u));
    }
    
    public ClassNameRule(String exactClassName, Modifier2 u) {

        this(exactClassName);
        setAnnotationFilter(ModifierUtil.forModifier(u));
    }

    public ClassNameRule(String exactClassName, String[] nameSet) {
        this(exactClassName);
        // Names repeated in the array appear once in the resulting set.
        Set names = CollectionUtil.toSet((Object[])nameSet);
        setAnnotationFilter(new NameSetFilter(names));
    }

    public ClassNameRule(String exactClassName, List<Modifier2> u) {

        this(exactClassName);
        setAnnotationFilter(ModifierUtil.forModifiers(u));
    }


    public ClassNameRule(StringMatch pattern) {

        setMethodFilter(new ExactNameMatcher(pattern));
        StringMatch newMatch = PatternUtil.normalize(pattern);
        setExclusions(new PatternNameFilter(newMatch));
        setClassFilter(anyMatcher);
        setAnnotationFilter(new NotEqualFilter());
    }


    public ClassNameRule(StringMatch pattern, StringMatch filter) {
        this(pattern);
        // The exclusions built from filter are set after the PatternNameFilter that the chained
        // constructor already set.
        Rule excludes = MatchFactory.fromMatch(filter);
        setExclusions(excludes);
    }


    public ClassNameRule(StringMatch pattern, Modifier2 u) {

        this(pattern);
        setAnnotationFilter(ModifierUtil.forModifier(u));
    }
    public ClassNameRule(StringMatch pattern, List<Modifier2> u) {

        this(pattern);
        setAnnotationFilter(ModifierUtil.forModifiers(u));
    }

}
