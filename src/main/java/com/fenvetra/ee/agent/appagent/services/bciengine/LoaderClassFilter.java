package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Names the class loader classes that carry an eligibility flag the engine reads while it is paused.
 */
public final class LoaderClassFilter {
    private static final Set<String> filterClassNames = new CopyOnWriteArraySet<String>();

    private LoaderClassFilter() {
    }

    static void add(String loaderClassName) {
        filterClassNames.add(loaderClassName);
    }

    public static boolean isFilterClass(Class<?> loaderClass) {
        for (Class<?> c = loaderClass; c != null; c = c.getSuperclass()) {
            if (filterClassNames.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean accepts(Class<?> loaderClass) {
        return isFilterClass(loaderClass);
    }
}
