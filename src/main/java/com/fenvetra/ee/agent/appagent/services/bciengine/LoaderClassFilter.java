package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Tells the class loader classes that carry an eligibility flag the engine reads while it is paused.
 * No such loader class is named in this code, so none is one.
 */
public final class LoaderClassFilter {
    private LoaderClassFilter() {
    }

    public static boolean isFilterClass(Class<?> loaderClass) {
        // This always returns false, so accepts is false for every loader class.
        return false;
    }

    public static boolean accepts(Class<?> loaderClass) {
        return isFilterClass(loaderClass);
    }
}
