/*
 * Base for method-level rules. Subclasses implement matches, and callers go through evaluate,
 * which runs matches, passes the outcome, the rule and the class name to report, and returns the
 * outcome. equals and hashCode are redeclared abstract, so every subclass must define value
 * equality.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract class Rule extends MatchReportingBase
{

    public abstract boolean matches(ClassContext cc, ClassContext2 cc2, MethodContext methodContext);

    /**
     * c must be non-null: its class name is read for report even when a subclass's matches ignores
     * it.
     */
    public boolean evaluate(ClassContext c, ClassContext2 c2, MethodContext methodC)
    {
        boolean match = matches(c, c2, methodC);
        report(match, this, c.getClassName());
        return match;
    }

    @Override
    public abstract int hashCode();
    @Override
    public abstract boolean equals(Object o);

    
    @Override
    protected String describe()
    {
        return description;
    }
    
/**
 * The text returned by describe is decoded once at class load and is the same for every rule.
 */
private static final String description;
static {
    char[] decoded;
    int length;
    char[] source = "".toCharArray();
    for(int i = 0, count = (length = (decoded = source).length); i < count; i++) {
        decoded[i] ^= ((i % 5) == 0)? 69:(((i % 5) == 1)? 4:(((i % 5) == 2)? 114:(((i % 5) == 3)? 119:102)));
    }
    description = new String(decoded).intern();
}
}
