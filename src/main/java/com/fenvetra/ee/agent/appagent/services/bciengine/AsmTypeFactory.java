/*
 * Exposes ASM sort codes and common AsmType constants through one shared instance. It also turns
 * Class, Constructor, Method and name inputs into ASM descriptors, internal names and AsmType
 * wrappers. Each public getter calls a private build method, which either calls a static helper on
 * AsmTypeImpl or wraps an org.objectweb.asm.Type, so callers never touch ASM's Type class
 * directly. Every field is filled from a static helper when an instance is constructed, so all
 * instances hold the same values.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AsmTypeImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * ASM Type operations
 **/
public class AsmTypeFactory {

    /**
     * Sort codes copied from ASM's Type constants, so they can be compared with Type.getSort() on
     * any ASM type; for example, codeInt equals Type.INT.
     */
    public final int codeVoid = codeVoidIndex();
    public final int codeBoolean = codeBooleanIndex();
    public final int codeChar = codeCharIndex();
    public final int codeByte = codeByteIndex();
    public final int codeShort = codeShortIndex();
    public final int codeInt = codeIntIndex();
    public final int codeFloat = codeFloatIndex();
    public final int codeLong = codeLongIndex();
    public final int codeDouble = codeDoubleIndex();
    public final int codeArray = codeArrayIndex();
    public final int codeObject = codeObjectIndex();

    /**
     * These are read from AsmTypeImpl's static fields at construction, so every factory instance
     * points at the same objects.
     */
    public final AsmType objectType = createObjectType();
    public final AsmType classType = createClassType();
    public final AsmType stringType = createStringType();
    public final AsmType intType = createIntType();
    public final AsmType booleanType = createBooleanType();
    public final AsmType voidType = createVoidType();
    public final AsmType doubleType = createDoubleType();
    public final AsmType arrayType = createArrayType();
    public final AsmType nullType = createNullType();

    /**
     * Each helper returns one ASM constant and is used only to initialise the matching public
     * field above.
     */
    private static int codeVoidIndex() {
        return Type.VOID;
    }

    private static int codeBooleanIndex() {
        return Type.BOOLEAN;
    }

    private static int codeCharIndex() {
        return Type.CHAR;
    }

    private static int codeByteIndex() {
        return Type.BYTE;
    }

    private static int codeShortIndex() {
        return Type.SHORT;
    }

    private static int codeIntIndex() {
        return Type.INT;
    }

    private static int codeFloatIndex() {
        return Type.FLOAT;
    }

    private static int codeLongIndex() {
        return Type.LONG;
    }

    private static int codeDoubleIndex() {
        return Type.DOUBLE;
    }

    private static int codeArrayIndex() {
        return Type.ARRAY;
    }

    private static int codeObjectIndex() {
        return Type.OBJECT;
    }

    /**
     * These return AsmTypeImpl's existing static values rather than building new types.
     */
    private static AsmType createObjectType() {
        return AsmTypeImpl.OBJECT_TYPE;
    }

    private static AsmType createClassType() {
        return AsmTypeImpl.CLASS_TYPE;
    }

    private static AsmType createStringType() {
        return AsmTypeImpl.STRING_TYPE;
    }

    private static AsmType createIntType() {
        return AsmTypeImpl.INT_TYPE;
    }

    private static AsmType createBooleanType() {
        return AsmTypeImpl.BOOLEAN_TYPE;
    }

    private static AsmType createVoidType() {
        return AsmTypeImpl.VOID_TYPE;
    }

    private static AsmType createDoubleType() {
        return AsmTypeImpl.DOUBLE_TYPE;
    }

    private static AsmType createArrayType() {
        return AsmTypeImpl.ARRAY_TYPE;
    }

    private static AsmType createNullType() {
        return AsmTypeImpl.NULL_TYPE;
    }

    /**
     * Protected, so subclasses can extend the factory; other code reaches the shared instance
     * through getInstance.
     */
    protected AsmTypeFactory() {
    }

    /**
     * Built during class initialisation, and its constructor fills every public field, so the
     * instance is complete before getInstance can return it.
     */
    private static final AsmTypeFactory INSTANCE = new AsmTypeFactory();

    public static AsmTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The descriptor string comes from AsmTypeImpl.getMethodDescriptor; if no parameter types are
     * passed, varargs supplies an empty array.
     */
    public final String getMethodDescriptor(AsmType returnType, AsmType... paramTypes) {
        return buildMethodDescriptor(returnType, paramTypes);
    }

    private final String buildMethodDescriptor(AsmType returnType, AsmType... paramTypes) {
        return AsmTypeImpl.getMethodDescriptor(returnType, paramTypes);
    }

    /**
     * Wraps a fresh ASM Type in a new AsmTypeImpl on every call, with no caching; for example,
     * int.class yields a type whose sort equals codeInt.
     */
    public final AsmType getAsmType(Class<?> type) {
        return buildAsmType(type);
    }

    private final AsmType buildAsmType(Class<?> type) {
        return new AsmTypeImpl(Type.getType(type));
    }

    /**
     * Like the other string getters below, this only delegates to the matching static helper on
     * AsmTypeImpl.
     */
    public final String getClassDescriptor(Class<?> type) {
        return buildClassDescriptor(type);
    }

    private final String buildClassDescriptor(Class<?> type) {
        return AsmTypeImpl.getClassDescriptor(type);
    }

    public final String getConstructorDescriptor(Constructor c) {
        return buildConstructorDescriptor(c);
    }

    private final String buildConstructorDescriptor(Constructor c) {
        return AsmTypeImpl.getConstructorDescriptor(c);
    }

    public final String getMethodSignature(Method method) {
        return buildMethodSignature(method);
    }

    private final String buildMethodSignature(Method method) {
        return AsmTypeImpl.getMethodSignature(method);
    }

    public final String getInternalName(Class<?> type) {
        return buildInternalName(type);
    }

    private final String buildInternalName(Class<?> type) {
        return AsmTypeImpl.getInternalName(type);
    }

    public final String getTypeDescriptor(Class<?> type) {
        return buildTypeDescriptor(type);
    }

    private final String buildTypeDescriptor(Class<?> type) {
        return AsmTypeImpl.getTypeDescriptor(type);
    }

    /**
     * Looks a type up from a name string through AsmTypeImpl rather than from a loaded Class.
     */
    public final AsmType getTypeOfName(String name) {
        return buildTypeOfName(name);
    }

    private final AsmType buildTypeOfName(String name) {
        return AsmTypeImpl.getTypeOfName(name);
    }

}
