/*
 * Runtime type annotation of six string options and one flag; the strings default to empty and the
 * flag to false.
 */
package com.fenvetra.ee.controller.api.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtoFile
{
    String value() default "";

    String fileName() default "";

    String name() default "";

    String file() default "";

    String protoFile() default "";

    String messageName() default "";

    boolean isMessage() default false;
}
