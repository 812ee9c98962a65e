package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ExactClassFilter extends MatchSpec {
    private static final BaseMatcher matchAll;

    static {
        matchAll = new MatchAll();
    }

    public ExactClassFilter(String className) {
        setClassMatcher(new ExactNameMatcher(new StringMatch(StringMatchType.EQUALS, className)));

        setMethodMatcher(new ExactNameFilter(className.replace(".", "/")));
        setArgumentMatcher(matchAll);
    }

    public ExactClassFilter(StringMatch classMatch) {
        int counter = ControlFlags.constructorCounter;
        // Class Matcher
        setClassMatcher(new ExactNameMatcher(classMatch));

        // Method Matcher
        StringMatch methodMatch = new StringMatch(classMatch.getMatchType(),
                classMatch.getMatchPattern().replace(".", "/"));
        setMethodMatcher(new PatternNameFilter(methodMatch));

        // Argument Matcher
        setArgumentMatcher(matchAll);
        if (ControlFlags.toggle) {
            counter++;
            ControlFlags.constructorCounter = counter;
        }
    }
}
