/*
 * Answers matching-rule questions about one class from its ClassDescriptor: name, interface and
 * annotation matches read the descriptor directly, superclass matches walk its super chain, and
 * assignability checks look the other class up through the shared ClassInfoFactory. A class that
 * cannot be looked up makes both assignability checks false.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.NameNormalizer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ValueProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;

/**
 * Answers the rules' questions about a class from its metadata, without loading the class.
 */
public class AsmValueProvider implements ValueProvider {
    private final ClassDescriptor type;

    public AsmValueProvider(ClassDescriptor type) {
        this.type = type;
    }

    /**
     * The other class is resolved with this class's loader when the descriptor is ClassMetadata,
     * otherwise with a null loader; with no factory instance the result is null.
     */
    private ClassDescriptor lookup(String className) {
        ClassInfoFactory factory = ClassInfoFactory.getInstance();
        ClassLoader loader = type instanceof ClassMetadata ? ((ClassMetadata) type).getClassLoader() : null;
        return factory == null ? null : factory.loadClassInfo(NameNormalizer.toClassName(className), loader);
    }

    public boolean isAssignableFrom(String className) {
        ClassDescriptor other = lookup(className);
        // True when the named class is this one, extends it or implements it; isAssignableTo tests
        // the same three relations in the other direction.
        return other != null && (other.equals(type) || other.isSubclassOf(type) || other.implementsInterface(type));
    }

    public boolean isAssignableTo(String className) {
        ClassDescriptor other = lookup(className);
        return other != null && (type.equals(other) || type.isSubclassOf(other) || type.implementsInterface(other));
    }

    public boolean matchesSuperClass(StringMatch match) {
        // Starts at the direct superclass, so the class's own name is never tested, and stops at
        // the first match or when the chain ends in null.
        for (ClassDescriptor d = type.getSuperDescriptor(); d != null; d = d.getSuperDescriptor()) {
            if (match.matchString(d.getName2())) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesInterface(StringMatch match) {
        return matchesAny(match, type.getInterfaceNames());
    }

    public boolean matchesAnnotation(StringMatch match) {
        return matchesAny(match, type.getAnnotationNames());
    }

    /**
     * Method annotations are not kept in the class metadata.
     */
    public boolean matchesMethodAnnotation(StringMatch match) {
        return false;
    }

    public boolean hasAnnotation(String annotationName) {
        // Unlike matchesAnnotation this is an exact comparison after the name is normalized to
        // class-name form.
        return Arrays.asList(type.getAnnotationNames()).contains(NameNormalizer.toClassName(annotationName));
    }

    public boolean matchesClassName(StringMatch classNameMatcher) {
        return classNameMatcher.matchString(type.getName2());
    }

    public String getClassName() {
        return type.getName2();
    }

    public boolean implementsInterface(String interfaceName) {
        return Arrays.asList(type.getInterfaceNames()).contains(NameNormalizer.toClassName(interfaceName));
    }

    public String[] getAnnotationNames(String[] names) {
        return type.getAnnotationNames();
    }

    /**
     * False for an empty array.
     */
    private static boolean matchesAny(StringMatch match, String[] names) {
        for (String name : names) {
            if (match.matchString(name)) {
                return true;
            }
        }
        return false;
    }
}
