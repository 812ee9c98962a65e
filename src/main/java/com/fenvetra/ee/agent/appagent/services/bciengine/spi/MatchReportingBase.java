package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.util.AgentLogger3;

public abstract class MatchReportingBase {
    private static volatile InstrumentationService cachedService;
    private static volatile AgentLogger3 cachedReporter;

    protected MatchReportingBase() {
    }

    protected abstract String describe();

    protected static void report(boolean matched, MatchReportingBase context, String name) {
        if (cachedService == null) {
            getService();
        }
        if ((cachedService != null) && (cachedService.isStopping())) {
            getReporter();
            if (cachedReporter != null) {
                cachedReporter.log(String.format(strings[1]
                        , context.describe()
                        , matched ? strings[3]
                                : strings[2]
                        , name
                        , context));
            }
        }
    }

    public void prepare()
            throws ClassNotFoundException {
    }

    private static InstrumentationService getService() {
        if (cachedService == null) {
            cachedService = (InstrumentationService) JavaAgentBootExtension.getInstance().getServiceForName(strings[0]);
        }
        return cachedService;
    }

    private static AgentLogger3 getReporter() {
        if (cachedReporter == null) {
            getService();
            if (cachedService != null) {
                RuleRegistry registry = cachedService.getTransformState();
                if (registry != null) {
                    cachedReporter = registry.getConfig();
                }
            }
        }
        return cachedReporter;
    }

    private static final String[] strings;

    static {
        String[] localStrings = new String[]{"", "", "", ""};
        for (int n = 0; n < localStrings.length; ++n) {
            char[] chars = localStrings[n].toCharArray();
            for (int length = chars.length, i = 0; length > i; ++i) {
                chars[i] = (char) (chars[i] ^ "\u0006gl4=".charAt(i % 5));
            }
            localStrings[n] = new String(chars).intern();
        }
        strings = localStrings;
    }
}
