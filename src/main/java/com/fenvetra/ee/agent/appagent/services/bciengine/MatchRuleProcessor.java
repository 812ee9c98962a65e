/*
 * Turns MatchRule2 definitions into InstrumentationRule entries and adds them to the rules kept by
 * PendingRuleTracker. BciMatchFactory builds a match filter from the rule's match type and five
 * conditions. That filter is paired with the rule's interceptor class, which is looked up by name
 * when only a name is given. A rule whose interceptor cannot be resolved is logged and dropped as
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

public class MatchRuleProcessor extends PendingRuleTracker {
    /**
     * Log fragments decoded once at class load, using this class's own keys.
     */
    private static final String[] decodedStrings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // The scheme matches InterceptorRegistrar's but with different keys; for example, position
        // 3 gives 3 % 5 = 3, so it uses the key in case 3.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public MatchRuleProcessor(Logger logger, InstrumentationService instrumentationService) {
        super(logger, instrumentationService);
    }

    /**
     * forceRepeat is handed to PendingRuleTracker unchanged.
     */
    public MatchRuleProcessor(Logger logger, InstrumentationService instrumentationService, boolean forceRepeat) {
        super(logger, instrumentationService, forceRepeat);
    }

    /**
     * A null entry means buildEntry already logged why the rule was dropped, so nothing is
     * registered and no exception is raised.
     */
    public void registerRule(MatchRule2 rule) {
        InstrumentationRule instrumentationRule = createRuleEntry(rule);
        if (instrumentationRule != null) {
            reportAndRegister(instrumentationRule);
        }
    }

    public InstrumentationRule createRuleEntry(MatchRule2 rule) {
        POJOMatchType entryType = rule.getMatchType();
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[0] + entryType + "");
        }
        // The filter is built before the interceptor is resolved, so it is also created for rules
        // that buildEntry later drops.
        FilterConfig dataMatch = BciMatchFactory.createMatch(rule.getMatchType(), rule.getFirstMatchCondition(), rule.getSecondMatchCondition(), rule.getThirdMatchCondition(), rule.getFourthMatchCondition(), rule.getFifthMatchCondition(), logger);
        return buildEntry(rule, dataMatch);
    }

    private InstrumentationRule buildEntry(MatchRule2 rule, FilterConfig dataMatch) {
        // A class set on the rule takes precedence; for example, a null class with a name set
        // leads to findInterceptorClass(name), and a null result there drops the rule.
        Class interceptorClass = rule.getInterceptorClass();
        if (interceptorClass == null) {
            String interceptorClassName = rule.getInterceptorClassName();
            if (interceptorClassName == null) {
                logger.warn(decodedStrings[1] + rule + "");
                return null;
            }
            interceptorClass = BciMatchFactory.findInterceptorClass(interceptorClassName);
            if (interceptorClass == null) {
                logger.warn(decodedStrings[3] + interceptorClassName + decodedStrings[2]);
                return null;
            }
        }
        InstrumentationRule result = new InstrumentationRule(dataMatch, interceptorClass);
        // setMarker is called only when attributes exist, never with null.
        if (rule.getAttributes() != null) {
            result.setMarker(rule.getAttributes());
        }
        return result;
    }

    public void reportAndRegister(InstrumentationRule rule) {
        // In pre-main, unless force is set, the rule is also recorded in the engine's transform
        // state; in every case it is then added to the tracked rules.
        if (isPreMain() && !force) {
            engine.getTransformState().addSpec(rule);
        }
        addRule(rule);
    }
}
