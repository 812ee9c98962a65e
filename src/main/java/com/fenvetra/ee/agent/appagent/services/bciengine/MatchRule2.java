/*
 * The match parts are fixed at construction: match type, class name, method name, optional
 * parameter types and interceptor class name. The interceptor class, marker and tags are set
 * later. The numbered getters read the parts in order: first the class name, second the method
 * name, third the parameter list, fourth whether that list is null or empty, and fifth is always
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Marker;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A method-match rule as the transaction scanner derives it: match type, class, method,
 * parameter types and the interceptor that {@link MatchRuleProcessor} turns it into.
 */
public class MatchRule2 {
    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    private final List<String> parameterTypes;
    private final String interceptorClassName;
    /**
     * Null until setInterceptorClass is called; at construction only the class name is known.
     */
    private Class<? extends AMethodInterceptor> interceptorClass;
    private Marker metadata;
    private Set<String> tags;

    public MatchRule2(POJOMatchType matchType, String className, String methodName, String[] parameterTypes,
                      String interceptorClassName) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        // Arrays.asList wraps the array rather than copying it, and null stays null. The fourth
        // condition treats null and an empty array alike.
        this.parameterTypes = parameterTypes == null ? null : Arrays.asList(parameterTypes);
        this.interceptorClassName = interceptorClassName;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getFirstMatchCondition() {
        return className;
    }

    public String getSecondMatchCondition() {
        return methodName;
    }

    public List<String> getThirdMatchCondition() {
        return parameterTypes;
    }

    public boolean getFourthMatchCondition() {
        // For example, both null and new String[0] give true, while [int] gives false.
        return parameterTypes == null || parameterTypes.isEmpty();
    }

    public String getFifthMatchCondition() {
        return null;
    }

    public Class<? extends AMethodInterceptor> getInterceptorClass() {
        return interceptorClass;
    }

    public void setInterceptorClass(Class<? extends AMethodInterceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
    }

    public String getInterceptorClassName() {
        return interceptorClassName;
    }

    /**
     * @return the marker given by {@link #setMetadata}, carried over to the rule built from this one
     */
    public Marker getAttributes() {
        return metadata;
    }

    public void setMetadata(Marker metadata) {
        this.metadata = metadata;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public String toString() {
        // For example, class a.B, method m, parameters [int], interceptor X and no tags print as
        // the match type followed by "a.B.m[int] X". Null parameter types print as null.
        return matchType + " " + className + "." + methodName + parameterTypes + " " + interceptorClassName + (tags == null ? "" : " " + tags);
    }
}
