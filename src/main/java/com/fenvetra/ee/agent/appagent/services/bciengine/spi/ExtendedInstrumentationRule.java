/*
 * Builds an instrumentation rule from a name matcher, a class matcher and a method rule, paired
 * with one shared NotEqualFilter and bound to ExtendedRuleInterceptor. Each rule also keeps
 * include and exclude name arrays for callers to read. Loading the class registers the interceptor
 * class under its class name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;

/**
 * An extended instrumentation rule that carries includes and excludes names. 
 */
public class ExtendedInstrumentationRule extends InstrumentationRule
{
    /**
     * A single filter instance is shared by every rule built from this class.
     */
    private static final AbstractFilter defaultFilter = new NotEqualFilter();

    private final String[] includes;
    private final String[] excludes;

    public ExtendedInstrumentationRule(BaseMatcher nameMatcher,
                                       AbstractMatchRule classMatcher,
                                       Rule methodMatcher,
                                       String[] includes,
                                       String[] excludes)
    {
        super(new FilterConfig(nameMatcher, classMatcher, methodMatcher, defaultFilter), ExtendedRuleInterceptor.class);
        // The arrays are stored and returned exactly as given, so changes the caller makes
        // afterwards show through the getters; either array may be null.
        this.includes = includes;
        this.excludes = excludes;
    }

    public String[] getIncludes()
    {
        return includes;
    }

    public String[] getExcludes()
    {
        return excludes;
    }

    static {
        // Runs once, during class initialization, so the binding already exists before the
        // constructor can run.
        InterceptorClassRegistryBoot.bindClass(ExtendedRuleInterceptor.class.getName(), ExtendedRuleInterceptor.class);
    }
}
