/*
 * Bean naming one method by match type, class, method name and parameter types, with a copy
 * method. Parameter types start as an empty array, so getMethodParameterTypes returns an empty
 * array rather than null until a setter replaces it.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A method picked by class (matched per its match type), method name and parameter types.
 */
public class POJOMethodDefinition implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;

    private POJOMatchType matchType;
    private String className;
    private String methodName;
    private String[] methodParameterTypes = new String[0];

    public POJOMatchType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType)
    {
        this.matchType = matchType;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public String[] getMethodParameterTypes()
    {
        return methodParameterTypes;
    }

    /**
     * Varargs: a call with no arguments stores a new empty array, an array argument is stored by
     * reference, and an explicit null array stores null.
     */
    public void setMethodParameterTypes(String... methodParameterTypes)
    {
        this.methodParameterTypes = methodParameterTypes;
    }

    public POJOMethodDefinition copy()
    {
        POJOMethodDefinition copy = new POJOMethodDefinition();
        copy.matchType = matchType;
        copy.className = className;
        copy.methodName = methodName;
        // Clones the array so the copy's parameter types can be changed without touching the
        // original; the null check lets a definition whose types were set to null be copied
        // instead of throwing NullPointerException. The strings themselves are shared, needing no
        // copy as they are immutable.
        copy.methodParameterTypes = methodParameterTypes == null ? null : methodParameterTypes.clone();
        return copy;
    }
}
