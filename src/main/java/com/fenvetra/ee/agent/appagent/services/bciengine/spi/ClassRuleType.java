/*
 * Rule that accepts every class and every method; all instances are equal and share one hash taken
 * from the class name, so a hash set holds at most one of them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class ClassRuleType extends Rule
{
    @Override
    public boolean matches(ClassContext cc, ClassContext2 cc2, MethodContext methodC)
    {
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o instanceof ClassRuleType;
    }

    @Override
    public int hashCode()
    {
        return ClassRuleType.class.getName().hashCode();
    }
}
