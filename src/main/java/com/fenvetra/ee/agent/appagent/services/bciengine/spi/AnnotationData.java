/*
 * Holds an annotation's name and, when built from explicit parts, a flag and a map of values. An
 * instance built from a live Annotation carries only the name, and asking it for values or the
 * flag throws UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.AsmTypeFactory;

import java.lang.annotation.Annotation;
import java.util.Map;

public class AnnotationData
{
    public AnnotationData(String name, boolean flag, Map<String, ?> values)
    {
        this.name = name;
        this.flag = flag;
        this.values = values;
    }

    /**
     * Sets fromAnnotation so the getters refuse to answer, because this path leaves values null
     * and flag false; the name is whatever AsmTypeFactory's getInternalName gives for the
     * annotation type.
     */
    public AnnotationData(Annotation annotation) {
        fromAnnotation = true;
        this.name = AsmTypeFactory.getInstance().getInternalName(annotation.annotationType());
    }

    public String getName() {
        return name;
    }

    public Map<String,?> getValues()
    {
        if (fromAnnotation) {
            throw new UnsupportedOperationException();
        }
        return values;
    }

    public boolean isFlag()
    {
        if (fromAnnotation) {
            throw new UnsupportedOperationException();
        }
        return flag;
    }

    private String name;
    private Map<String,?> values;
    private boolean flag;
    private boolean fromAnnotation;
}
