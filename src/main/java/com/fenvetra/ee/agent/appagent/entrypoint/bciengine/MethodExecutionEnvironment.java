/*
 * Carries the target, class name, method name and argument array of one call, with the return
 * value or exception set afterwards. It also renders a call as text without letting an argument's
 * toString break that rendering.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * One call of an instrumented method as the method delegator hands it to the interceptors.
 */
public class MethodExecutionEnvironment {
    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] params;
    /**
     * The outcome fields are plain, unsynchronized fields set after construction.
     */
    private Object returnValue;
    private Throwable exception;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] params) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.params = params;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Returns the caller's array itself, so an interceptor that writes to it changes what later
     * readers see.
     */
    public Object[] getParams() {
        return params;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String toString() {
        return toString(invokedObject, className, methodName, params);
    }

    /**
     * Example: className com.x.Foo, methodName bar and params {1, null} give "com.x.Foo.bar(1,
     * null)"; a non-null target adds " on ", its runtime class, "@" and its identity hash in hex,
     * and null params print "()".
     */
    public static String toString(Object target, String className, String methodName, Object[] params) {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append('.').append(methodName).append('(');
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(safeToString(params[i]));
            }
        }
        sb.append(')');
        // The target's runtime class is printed, which can differ from className.
        if (target != null) {
            sb.append(" on ").append(target.getClass().getName()).append('@')
                    .append(Integer.toHexString(System.identityHashCode(target)));
        }
        return sb.toString();
    }

    private static String safeToString(Object o) {
        if (o == null) {
            return "null";
        }
        // A toString that throws yields the argument's class name instead.
        try {
            return String.valueOf(o);
        } catch (Throwable t) {
            return o.getClass().getName();
        }
    }
}
