package com.fenvetra.ee.util.javaspecific;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the class that implements a feature for the Java agent, and from which version it is enabled. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JavaSpecificClass {
    /**
     * RUNTIME retention keeps these values readable by reflection on the annotated fields.
     */
    String className();

    boolean enabled();

    String version();
}
