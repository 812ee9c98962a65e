package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import java.util.Arrays;

/**
 * An attribute of a class file; attributes of the same kind with the same values are equal.
 */
public abstract class ClassAttribute
{
    private final Object[] values;

    protected ClassAttribute(Object... values)
    {
        // The array is kept as passed. Changing it later changes equality and the hash.
        this.values = values;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Both need the same class and element-wise equal values, so an InnerClassAttribute never
        // equals an OuterClassAttribute with the same values.
        return obj != null && obj.getClass() == getClass() && Arrays.equals(values, ((ClassAttribute) obj).values);
    }

    @Override
    public int hashCode()
    {
        return getClass().hashCode() ^ Arrays.hashCode(values);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + Arrays.toString(values);
    }
}
