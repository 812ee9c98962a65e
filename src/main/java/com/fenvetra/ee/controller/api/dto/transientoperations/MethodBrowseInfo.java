/*
 * Serializable bean describing one method a browse found: name, parameters, return type, modifier
 * flags, whether it is instrumented and a description of its interceptor. Every field is set on
 * its own, so the class neither keeps paramLength equal to the length of params nor keeps the
 * access flags exclusive of each other; whoever fills it sets them together, for example
 * paramLength 2 with a two-element params array.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/** A method of a loaded class as the class browser reports it. */
public class MethodBrowseInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Stored apart from params; setParams does not update it, so after setting only one the two
     * can disagree, e.g. params of length 3 with paramLength still 0.
     */
    private int paramLength;
    /**
     * Held by reference: the array passed to setParams is the one getParams returns.
     */
    private String[] params;
    private boolean abstractMethod;
    private boolean finalMethod;
    private boolean nativeMethod;
    private boolean staticMethod;
    private boolean synchronizedMethod;
    /**
     * Three separate access booleans, none of them set by the others; all three start false.
     */
    private boolean privateMethod;
    private boolean protectedMethod;
    private boolean publicMethod;
    private String returnType;
    /**
     * Set apart from interceptorDescription, which may stay null for an instrumented method.
     */
    private boolean instrumented;
    private String interceptorDescription;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParamLength() {
        return paramLength;
    }

    public void setParamLength(int paramLength) {
        this.paramLength = paramLength;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public boolean isAbstractMethod() {
        return abstractMethod;
    }

    public void setAbstractMethod(boolean abstractMethod) {
        this.abstractMethod = abstractMethod;
    }

    public boolean isFinalMethod() {
        return finalMethod;
    }

    public void setFinalMethod(boolean finalMethod) {
        this.finalMethod = finalMethod;
    }

    public boolean isNativeMethod() {
        return nativeMethod;
    }

    public void setNativeMethod(boolean nativeMethod) {
        this.nativeMethod = nativeMethod;
    }

    public boolean isStaticMethod() {
        return staticMethod;
    }

    public void setStaticMethod(boolean staticMethod) {
        this.staticMethod = staticMethod;
    }

    public boolean isSynchronizedMethod() {
        return synchronizedMethod;
    }

    public void setSynchronizedMethod(boolean synchronizedMethod) {
        this.synchronizedMethod = synchronizedMethod;
    }

    public boolean isPrivateMethod() {
        return privateMethod;
    }

    public void setPrivateMethod(boolean privateMethod) {
        this.privateMethod = privateMethod;
    }

    public boolean isProtectedMethod() {
        return protectedMethod;
    }

    public void setProtectedMethod(boolean protectedMethod) {
        this.protectedMethod = protectedMethod;
    }

    public boolean isPublicMethod() {
        return publicMethod;
    }

    public void setPublicMethod(boolean publicMethod) {
        this.publicMethod = publicMethod;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;
    }

    public String getInterceptorDescription() {
        return interceptorDescription;
    }

    public void setInterceptorDescription(String interceptorDescription) {
        this.interceptorDescription = interceptorDescription;
    }
}
