package com.fenvetra.ee.agent.util.reflect;

import java.util.Arrays;

// A list of parameter types tried when looking a method up by its supertypes.
final class MethodSignature {
    final Class<?>[] parameterTypes;

    MethodSignature(Class<?>[] parameterTypes) {
        // Cloned so later changes to the caller's array can't alter equals or hashCode while this
        // is used as a key.
        this.parameterTypes = parameterTypes.clone();
    }

    public boolean equals(Object other) {
        return other instanceof MethodSignature
                && Arrays.equals(parameterTypes, ((MethodSignature) other).parameterTypes);
    }

    public int hashCode() {
        return Arrays.hashCode(parameterTypes);
    }
}
