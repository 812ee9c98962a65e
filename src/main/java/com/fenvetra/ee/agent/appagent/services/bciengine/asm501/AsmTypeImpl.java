/*
 * Wraps ASM types behind the engine's AsmType interface, with static helpers that turn classes,
 * constructors, methods and Java-style names into JVM descriptors and internal names. An instance
 * holds only its wrapped type, so getDescriptor and toString both defer to it, and the shared
 * constants cover a fixed set of common types.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.AsmType;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An {@link AsmType} backed by an ASM {@link Type}.
 */
public class AsmTypeImpl implements AsmType {
    public static final AsmType OBJECT_TYPE = new AsmTypeImpl(Type.getType(Object.class));
    public static final AsmType CLASS_TYPE = new AsmTypeImpl(Type.getType(Class.class));
    public static final AsmType STRING_TYPE = new AsmTypeImpl(Type.getType(String.class));
    public static final AsmType INT_TYPE = new AsmTypeImpl(Type.INT_TYPE);
    public static final AsmType BOOLEAN_TYPE = new AsmTypeImpl(Type.BOOLEAN_TYPE);
    public static final AsmType VOID_TYPE = new AsmTypeImpl(Type.VOID_TYPE);
    public static final AsmType DOUBLE_TYPE = new AsmTypeImpl(Type.DOUBLE_TYPE);
    public static final AsmType ARRAY_TYPE = new AsmTypeImpl(Type.getType(Object[].class));
    /**
     * An object type whose internal name is the text null, so its descriptor is Lnull;.
     */
    public static final AsmType NULL_TYPE = new AsmTypeImpl(Type.getObjectType("null"));

    private final Type type;

    public AsmTypeImpl(Type type) {
        this.type = type;
    }

    public String getDescriptor() {
        return type.getDescriptor();
    }

    /**
     * Gives the Java-style name, such as int or java.lang.String[], not the descriptor.
     */
    public String toString() {
        return type.getClassName();
    }

    /**
     * Converts each AsmType to an ASM type through its descriptor; a void return with int and
     * String parameters gives (ILjava/lang/String;)V, and no parameters with a void return gives
     * ()V.
     */
    public static String getMethodDescriptor(AsmType returnType, AsmType... paramTypes) {
        Type[] args = new Type[paramTypes.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = Type.getType(paramTypes[i].getDescriptor());
        }
        return Type.getMethodDescriptor(Type.getType(returnType.getDescriptor()), args);
    }

    public static String getClassDescriptor(Class<?> c) {
        return Type.getDescriptor(c);
    }

    public static String getConstructorDescriptor(Constructor<?> c) {
        return Type.getConstructorDescriptor(c);
    }

    public static String getMethodSignature(Method m) {
        return Type.getMethodDescriptor(m);
    }

    public static String getInternalName(Class<?> c) {
        return Type.getInternalName(c);
    }

    /**
     * @return the slashed name, as the class file of the class is named
     */
    public static String getTypeDescriptor(Class<?> c) {
        return Type.getInternalName(c);
    }

    /**
     * @param name a Java name such as int, java.lang.String or java.lang.String[]
     */
    public static AsmType getTypeOfName(String name) {
        // Strips each trailing [] and counts it: java.lang.String[][] leaves java.lang.String with
        // two dimensions.
        int dims = 0;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dims++;
        }
        Type element;
        // The nine primitive keywords map to ASM's primitive types; any other name is taken as a
        // class and its dots become slashes.
        if ("void".equals(name)) element = Type.VOID_TYPE;
        else if ("boolean".equals(name)) element = Type.BOOLEAN_TYPE;
        else if ("char".equals(name)) element = Type.CHAR_TYPE;
        else if ("byte".equals(name)) element = Type.BYTE_TYPE;
        else if ("short".equals(name)) element = Type.SHORT_TYPE;
        else if ("int".equals(name)) element = Type.INT_TYPE;
        else if ("float".equals(name)) element = Type.FLOAT_TYPE;
        else if ("long".equals(name)) element = Type.LONG_TYPE;
        else if ("double".equals(name)) element = Type.DOUBLE_TYPE;
        else element = Type.getObjectType(name.replace('.', '/'));
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            desc.append('[');
        }
        // One [ per dimension goes before the element descriptor, so the example becomes
        // [[Ljava/lang/String; and int[] becomes [I.
        return new AsmTypeImpl(Type.getType(desc.append(element.getDescriptor()).toString()));
    }
}
