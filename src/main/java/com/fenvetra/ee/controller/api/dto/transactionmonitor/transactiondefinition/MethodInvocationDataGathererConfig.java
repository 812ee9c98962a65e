package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Says what to read from a method invocation: a parameter (by position; -1 for the invoked object)
 * and a chain of getters applied to it.
 */
public class MethodInvocationDataGathererConfig implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Not range-checked here; -1 means the invoked object rather than a parameter.
     */
    private int position;
    private String getterChain;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String getGetterChain()
    {
        return getterChain;
    }

    public void setGetterChain(String getterChain)
    {
        this.getterChain = getterChain;
    }

    /**
     * deepCopy relies on this method, so any field added to the class must be copied here too.
     */
    public MethodInvocationDataGathererConfig copy()
    {
        MethodInvocationDataGathererConfig copy = new MethodInvocationDataGathererConfig();
        copy.name = name;
        copy.position = position;
        copy.getterChain = getterChain;
        return copy;
    }

    /** All its fields are immutable values, so the deep copy is the copy. */
    public MethodInvocationDataGathererConfig deepCopy()
    {
        return copy();
    }
}
