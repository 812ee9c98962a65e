/*
 * Identifies a method by name, return type and argument types for use as a hash key.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Type;

import java.util.Arrays;

/**
 * A method by name, return type and argument types; equal signatures are equal keys.
 */
public class MethodSignature {
    private final String name;
    /**
     * Return and argument types can be replaced through setters; changing the arguments of a
     * signature already stored as a hash key changes its hash and loses the entry.
     */
    private Type returnType;
    private Type[] argumentTypes;

    public MethodSignature(String name, Type returnType, Type[] argumentTypes) {
        this.name = name;
        this.returnType = returnType;
        this.argumentTypes = argumentTypes;
    }

    public String getName() {
        return name;
    }

    public Type getReturnType() {
        return returnType;
    }

    public void setReturnType(Type returnType) {
        this.returnType = returnType;
    }

    public Type[] getArgumentTypes() {
        return argumentTypes;
    }

    public void setArgumentTypes(Type[] argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        MethodSignature other = (MethodSignature) o;
        return name.equals(other.name) && (returnType == null ? other.returnType == null : returnType.equals(other.returnType))
                && Arrays.equals(argumentTypes, other.argumentTypes);
    }

    public int hashCode() {
        // The return type is left out, so signatures differing only in it hash alike but are
        // unequal; the name must not be null.
        return name.hashCode() * 31 + Arrays.hashCode(argumentTypes);
    }

    public String toString() {
        // For foo taking int and String and returning void this gives foo[I, Ljava/lang/String;]V.
        return name + Arrays.toString(argumentTypes) + returnType;
    }
}
