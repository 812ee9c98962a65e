package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an inline interceptor as the template for the given places.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TemplateAnnotation {
    /**
     * Kept at runtime so it can be read by reflection. One method may serve several places, e.g.
     * both exits.
     */
    TemplateMethod.MethodType[] value();
}
