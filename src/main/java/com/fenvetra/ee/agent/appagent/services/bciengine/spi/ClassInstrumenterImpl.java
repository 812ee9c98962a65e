/*
 * Answers type-matching questions about one already loaded Class, which may be null. Names passed
 * in are first normalized through NameNormalizer and then loaded relative to that class. A name
 * that cannot be loaded counts as no match. Superclass and interface checks are gated by the
 * shared instrumentation service.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.agent.util.reflect.ClassLoaders;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.lang.annotation.Annotation;

/**
 * Every answer is computed from type on each call; the class keeps no other per-instance state.
 */
class ClassInstrumenterImpl implements ValueProvider {
    private final Class<?> type;

    ClassInstrumenterImpl(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean isAssignableFrom(String className) {
        // A null type means there is no class to compare, so the answer is no rather than an
        // exception.
        if (type == null) return false;

        try {
            className = NameNormalizer.toClassName(className);
            Class<?> otherClass = ClassLoaders.loadBootstrapClass(type, className);
            // Answers whether the loaded class can be assigned to type: with type Collection and a
            // name for List this is true, while isAssignableTo would be false.
            return type.isAssignableFrom(otherClass);
        } catch (ClassNotFoundException e) {
            // A name that cannot be loaded is treated as unrelated rather than as an error.
            return false;
        }
    }

    @Override
    public boolean isAssignableTo(String className) {
        if (type == null) return false;

        try {
            className = NameNormalizer.toClassName(className);
            Class<?> otherClass = ClassLoaders.loadBootstrapClass(type, className);
            // Reverses the direction of isAssignableFrom, asking whether type can be assigned to
            // the named class.
            return otherClass.isAssignableFrom(type);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean matchesSuperClass(StringMatch match) {
        // Ancestors are searched only when the instrumentation service reports type as traced;
        // otherwise the answer is false without any search.
        return instrumentation.isClassTraced(type)?ReflectionUtil.hasAncestorMatch(type, match): false;
    }

    @Override
    public boolean matchesInterface(StringMatch match) {
        return instrumentation.isClassTraced(type)?ReflectionUtil.hasInterfaceMatch(type, match): false;
    }

    @Override
    public boolean matchesAnnotation(StringMatch match) {
        return ReflectionUtil.hasAnnotationMatch(type, match);
    }

    @Override
    public boolean matchesMethodAnnotation(StringMatch match) {
        return ReflectionUtil.hasAnnotationTargetMatch(type, match);
    }

    @Override
    public boolean hasAnnotation(String annotationName) {
        return ReflectionUtil.hasAnnotationNamed(type, annotationName);
    }

    @Override
    public boolean matchesClassName(StringMatch classNameMatcher) {
        if (type != null) {
            return classNameMatcher.matchString(type.getName());
        } else {
            return false;
        }
    }

    @Override
    public String getClassName() {
        return type != null ? type.getName() : null;
    }

    @Override
    public boolean implementsInterface(String interfaceName) {
        return ReflectionUtil.implementsInterface(type, interfaceName);
    }

    @Override
    public String[] getAnnotationNames(String[] names) {
        Annotation[] annotations = type.getAnnotations();
        String[] annotationNames = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            annotationNames[i] = annotations[i].annotationType().getName();
        }
        return annotationNames;
    }

    /**
     * Looked up once, at class initialization, through the boot extension's transaction monitor,
     * and shared by all instances.
     */
    private static final InstrumentationService instrumentation = JavaAgentBootExtension.getInstance().getTransactionMonitor().getInstrumentationService();
}
