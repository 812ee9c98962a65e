/*
 * Runtime-retained annotation for types, fields and methods, carrying a required flag, source and
 * target classes, a description and a hidden flag; every member has a default, so a bare
 * @ApiFieldInfo is valid.
 */
package com.fenvetra.ee.controller.api.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiFieldInfo
{
    boolean required() default false;

    Class<?> sourceType() default Object.class;

    Class<?> targetType() default Object.class;

    String description() default "";

    boolean hidden() default false;
}
