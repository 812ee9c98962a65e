package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.util.Counter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyMap;
import org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple re-entry detector. Used to help prevent re-entrancy from InstrumentationRules.
 */
class ReentryGuard
        implements TransformListener {
    private final Logger log = Logger.getLogger(strings[2]);
    private final ConcurrentHashMap<Class<? extends AMethodInterceptor>, Counter> depthByClass;
    private final BootExtension bootExtension = JavaAgentBootExtension.getInstance();

    ReentryGuard() {
        depthByClass = new ConcurrentKeyMap<Class<? extends AMethodInterceptor>, Counter>();
    }

    public void beforeTransform(String className, ClassLoader classLoader, InstrumentationRule rule)
            throws ReentryException {
        Class<? extends AMethodInterceptor> ruleImplClass;
        if ((ruleImplClass = rule.getInterceptorClass()) != null) {
            Counter ruleImplDepth;
            if ((ruleImplDepth = depthByClass.get(ruleImplClass)) != null) {
                int bootDepth = bootExtension.getTransactionMonitor().getReentryDepth();
                if (log.isTraceEnabled()) {
                    log.trace(strings[1] + Integer.toString(bootDepth));
                }
                if (ruleImplDepth.getValue() >= bootDepth) {
                    // This is a re-entrance condition
                    String errMsg = String.format(strings[0]
                            , ruleImplDepth
                            , ruleImplClass.getName()
                            , className);
                    if (log.isDebugEnabled()) {
                        log.debug(errMsg);
                    }
                    throw new ReentryException(errMsg);
                }
            }
        }
    }

    public void afterTransform(String className, ClassLoader classLoader, InstrumentationRule rule) {
        Class<? extends AMethodInterceptor> ruleImplClass;
        if ((ruleImplClass = rule.getInterceptorClass()) != null) {
            Counter ruleImplDepth;
            if ((ruleImplDepth = depthByClass.get(ruleImplClass)) == null) {
                ruleImplDepth = new Counter(0);
                Counter existingDepth = depthByClass.putIfAbsent(ruleImplClass, ruleImplDepth);
                if (existingDepth != null) {
                    ruleImplDepth = existingDepth;
                }
            }
            ruleImplDepth.increment();
        }
    }

    private static final String[] strings;

    static {
        String[] localStrings = new String[]{"", "", ""};
        for (int n = 0; n < localStrings.length; ++n) {
            char[] chars = localStrings[n].toCharArray();
            for (int length = chars.length, i = 0; length > i; ++i) {
                chars[i] = (char) (chars[i] ^ "$e\u0006Ay".charAt(i % 5));
            }
            localStrings[n] = new String(chars).intern();
        }
        strings = localStrings;
    }
}
