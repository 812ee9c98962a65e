/*
 * Turns a POJO match type plus a class name, a method name and optional parameter types into a
 * FilterConfig rule. MATCHES_CLASS yields a ClassRule, HAS_CLASS_ANNOTATION a ClassNameRule,
 * IMPLEMENTS_INTERFACE a ListRule and INHERITS_FROM_CLASS an ExactClassRule. createMatch does the
 * work for single methods and the convenience entry points feed into it, while createMatchFromList
 * builds the same four rule types from prebuilt Modifier2 entries. Any other match type throws
 * IllegalArgumentException. findInterceptorClass looks up an interceptor class in two registries
 * in turn.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExactClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ListRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Modifier2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

import java.util.Arrays;

/**
 * Utility methods for building bytecode instrumentation filters used by the agent.
 */
public class BciMatchFactory {

    /**
     * Message fragments referenced by index below. Entry 0 prefixes the unsupported-type
     * exception, entries 1, 2, 3 and 5 prefix the class name in the debug log for each rule type,
     * and entry 4 separates the class name from the method name.
     */
    private static final String[] MESSAGES;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        MESSAGES = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int limit = chars.length;
            // Each entry is rebuilt by XOR-ing its characters with a five-key cycle indexed by
            // position modulo 5 (position 6 uses key 91), then interned.
            for (int ix = 0; limit > ix; ix++) {
                switch (ix % 5) {
                    case 0:
                        chars[ix] ^= 29;
                        break;
                    case 1:
                        chars[ix] ^= 91;
                        break;
                    case 2:
                        chars[ix] ^= 87;
                        break;
                    case 3:
                        chars[ix] ^= 19;
                        break;
                    default:
                        chars[ix] ^= 35;
                        break;
                }
            }
            MESSAGES[n] = new String(chars).intern();
        }
    }

    /**
     * Builds a method match rule for the given match type.
     */
    public static FilterConfig createMatch(POJOMatchType matchType, String className, String methodName,
            java.util.List<String> methodParms, boolean b,
            String callStackTransactionId, Logger logger) {
        FilterConfig ifc;
        switch (matchType) {
            // Only MATCHES_CLASS passes b on to its rule and lets b alone force name-only
            // matching. For example, the parameter list ["int"] with b true still yields an
            // exact-name StringMatch, while the same list with b false yields a Modifier2 from
            // createListMatch.
            case MATCHES_CLASS:
                // class & method match
                if (b || methodParms == null || methodParms.isEmpty()) {
                    ifc = new ClassRule(className, new StringMatch(StringMatchType.EQUALS, methodName), b);
                } else {
                    ifc = new ClassRule(className, createListMatch(methodName, methodParms, callStackTransactionId));
                }
                // The concatenation sits behind isDebugEnabled, so no string is built when debug
                // logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[3] + className + MESSAGES[4] + methodName + "");
                }
                break;
            case HAS_CLASS_ANNOTATION:
                // The other three types ignore b and choose on the parameter list alone: null or
                // empty means exact method name, otherwise name plus parameters.
                if (methodParms == null || methodParms.isEmpty()) {
                    ifc = new ClassNameRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
                } else {
                    ifc = new ClassNameRule(className, createListMatch(methodName, methodParms, callStackTransactionId));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[5] + className + MESSAGES[4] + methodName + "");
                }
                break;
            case IMPLEMENTS_INTERFACE:
                if (methodParms == null || methodParms.isEmpty()) {
                    ifc = new ListRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
                } else {
                    ifc = new ListRule(className, createListMatch(methodName, methodParms, callStackTransactionId));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[1] + className + MESSAGES[4] + methodName + "");
                }
                break;
            case INHERITS_FROM_CLASS:
                if (methodParms == null || methodParms.isEmpty()) {
                    ifc = new ExactClassRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
                } else {
                    ifc = new ExactClassRule(className, createListMatch(methodName, methodParms, callStackTransactionId));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[2] + className + MESSAGES[4] + methodName + "");
                }
                break;
            default:
                // Reached by any match type outside the four handled cases, with the type appended
                // to message fragment 0.
                throw new IllegalArgumentException(MESSAGES[0] + matchType);
        }
        return ifc;
    }

    /**
     * Locates the interceptor class for the supplied name, falling back to a fast registry.
     */
    public static Class<? extends AMethodInterceptor> findInterceptorClass(String name) {
        // The InterceptorClassRegistry is consulted first and the fast boot registry only when it
        // has no entry, so a name known to both resolves to the first registry's class; null is
        // returned when neither knows the name.
        Class clazz = InterceptorClassRegistry.getInterceptorClass(name);
        if (clazz == null) {
            clazz = FastInterceptorClassRegistryBoot.getFastClass(name);
        }
        if (clazz == null) {
            return null;
        } else {
            return clazz;
        }
    }

    private static Modifier2 createListMatch(String methodName, java.util.List<String> methodParms, String callStackTransactionId) {
        // Pairs the method name with its parameter type names in one Modifier2 for rules that
        // match on signature.
        return new Modifier2(methodName, methodParms);
    }

    /**
     * Builds a rule that matches on the method name only.
     */
    public static FilterConfig createMatchWithLogger(POJOMatchType matchType, String classOrInterface, String exactMethodName,
            Logger logger) {
        // Passes a null parameter list, so every match type falls through to exact-name matching.
        return createMatch(matchType, classOrInterface, exactMethodName, null, false, null, logger);
    }

    /**
     * Builds a rule from a list of method signature matches.
     */
    public static FilterConfig createMatchFromList(POJOMatchType matchType, String classOrInterface, java.util.List<Modifier2> cms) {
        // Unlike createMatch, the rule receives the Modifier2 list as given and nothing is logged.
        FilterConfig ifc;
        switch (matchType) {
            case MATCHES_CLASS:
                ifc = new ClassRule(classOrInterface, cms);
                break;
            case IMPLEMENTS_INTERFACE:
                ifc = new ListRule(classOrInterface, cms);
                break;
            case HAS_CLASS_ANNOTATION:
                ifc = new ClassNameRule(classOrInterface, cms);
                break;
            case INHERITS_FROM_CLASS:
                ifc = new ExactClassRule(classOrInterface, cms);
                break;
            default:
                throw new IllegalArgumentException(MESSAGES[0] + matchType);
        }
        return ifc;
    }

    /**
     * Builds a filter rule from a POJO method definition.
     */
    public static FilterConfig createMatchFromDefinition(POJOMethodDefinition ptd, Logger logger) {
        // A definition with no parameter types sets b true as well as passing an empty list, so
        // the rule matches by exact method name; types {"java.lang.String"} instead give b false
        // and a name-plus-parameters match. getMethodParameterTypes() must not return null, since
        // both Arrays.asList and .length dereference it.
        return createMatch(ptd.getMatchType(), ptd.getClassName(),
            ptd.getMethodName(), Arrays.asList(ptd.getMethodParameterTypes()), ptd.getMethodParameterTypes().length == 0, null, logger);
    }
}
