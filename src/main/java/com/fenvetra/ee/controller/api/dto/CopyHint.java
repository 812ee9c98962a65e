/*
 * Runtime annotation for types and fields with three boolean flags, for deep copy, array copy and
 * enabling, each false unless set.
 */
package com.fenvetra.ee.controller.api.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CopyHint
{
    boolean deepCopy() default false;

    boolean arrayCopy() default false;

    boolean enabled() default false;
}
