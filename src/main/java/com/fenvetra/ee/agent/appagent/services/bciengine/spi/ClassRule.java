/*
 * Builds a FilterConfig from a class name, given as an exact string or as a StringMatch, and keeps
 * that StringMatch for getMatch. Both base constructors pass it to a BCIWriteDirectoryHolder for
 * setMethodFilter. They also set the shared ClassRuleType as exclusions, a name-based class
 * filter, and NotEqualFilter as the annotation filter. The remaining constructors chain to one of
 * the two bases and then call setAnnotationFilter or setExclusions again with their extra
 * argument.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.List;
import java.util.Set;

public class ClassRule
    extends FilterConfig {
    private static final AbstractMatchRule defaultFilter = new DefaultFilter();
    /**
     * A single ClassRuleType instance, set as exclusions by both base constructors.
     */
    private static final Rule anyMatcher = new ClassRuleType();

    /**
     * The exact-name constructor stores the name wrapped in an EQUALS StringMatch. The pattern
     * constructor stores the caller's pattern itself, not the slash-form copy.
     */
    private StringMatch match;

    public ClassRule(String exactClassName) {
        match = new StringMatch(StringMatchType.EQUALS, exactClassName);
        setMethodFilter(new BCIWriteDirectoryHolder(match));
        setExclusions(anyMatcher);
        // The class filter is given the slash form of the name, so com.acme.Foo is matched as
        // com/acme/Foo.
        setClassFilter(new InternalNameMatcher(exactClassName.replace(".", "/")));
        setAnnotationFilter(new NotEqualFilter());
    }

    public ClassRule(String exactClassName, String[] nameSet) {
        this(exactClassName);
        Set names = CollectionUtil.toSet((Object[])nameSet);
        setAnnotationFilter(new NameSetFilter(names));
    }

    public ClassRule(String exactClassName, StringMatch filter) {
        this(exactClassName);
        setAnnotationFilter(new StringMatchFilter(filter));
    }
    
    public ClassRule(String exactClassName, StringMatch filter, boolean removeParameters) {
        this(exactClassName);
        setAnnotationFilter(new StringMatchFilter(filter, removeParameters));
    }

    public ClassRule(String exactClassName,AbstractFilter filter) {
        this(exactClassName);
        setAnnotationFilter(filter);
    }

    public ClassRule(String exactClassName, List<Modifier2> modifier) {
        this(exactClassName);
        setAnnotationFilter(ModifierUtil.forModifiers(modifier));
    }

    public ClassRule(String exactClassName, Modifier2 modifier) {
        this(exactClassName);
        setAnnotationFilter(ModifierUtil.forModifier(modifier));
    }

    public ClassRule(StringMatch pattern) {
        super();
        int guardLevel = AgentFlags.guardLevel;
        match = pattern;
        setMethodFilter(new BCIWriteDirectoryHolder(pattern));
        setExclusions(anyMatcher);
        // A REGEX pattern is passed on as an unedited deep copy, because replacing dots would
        // change the regex. Other types get their dots replaced by slashes, for example EQUALS
        // com.acme.Foo becomes EQUALS com/acme/Foo.
        StringMatch newMatch = pattern.deepCopy();
        if (pattern.getMatchType() != StringMatchType.REGEX) {
        newMatch = new StringMatch(pattern.getMatchType(), pattern.getMatchPattern().replace(".", "/"));
        }
        setClassFilter(new StringMatchFilter2(newMatch));
        setAnnotationFilter(new NotEqualFilter());
        if (guardLevel != 0) {
            AgentFlags.guard = !AgentFlags.guard;
        }
    }

    public ClassRule(StringMatch pattern, Set<String> nameSet) {
        this(pattern);
        setAnnotationFilter(new NameSetFilter(nameSet));
    }
    public ClassRule(StringMatch match, StringMatch filter) {
        this(match);
        // The exclusions built from filter are set after the shared ClassRuleType that the base
        // constructor already set.
        Rule excludes = MatchFactory.fromMatch(filter);
        setExclusions(excludes);
    }

    public ClassRule(StringMatch match, List<Modifier2> modifier) {
        this(match);
        setAnnotationFilter(ModifierUtil.forModifiers(modifier));
    }

    public ClassRule(StringMatch match, Modifier2 modifier) {
        this(match);
        setAnnotationFilter(ModifierUtil.forModifier(modifier));
    }

    public StringMatch getMatch() {
        return match;
    }

}
