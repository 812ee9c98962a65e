package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ClassPatternFilter
        extends MatchSpec {
    private static final BaseMatcher matchAll;

    static {
        matchAll = new MatchAll();
    }

    public ClassPatternFilter(String className) {
        setClassMatcher(new NamedMatchTypeFilter(new StringMatch(StringMatchType.EQUALS, className)));

        setMethodMatcher(new ExactSlashNameFilter(className.replace(".", "/")));

        setArgumentMatcher(matchAll);
    }

    public ClassPatternFilter(StringMatch classMatch) {
        int counter = ControlFlags.constructorCounter;
        // Class Matcher
        setClassMatcher(new NamedMatchTypeFilter(classMatch));

        // Method Matcher
        StringMatch methodMatch = new StringMatch(classMatch.getMatchType(),
                classMatch.getMatchPattern().replace(".", "/"));
        setMethodMatcher(new PatternSlashNameFilter(methodMatch));

        // Argument Matcher
        setArgumentMatcher(matchAll);
        if (counter != 0)
            ControlFlags.toggle ^= true;
    }
}
