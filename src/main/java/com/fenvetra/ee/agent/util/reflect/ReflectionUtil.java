/*
 * Looks up fields, methods and annotations on application classes by reflection, tests type
 * hierarchies against names or StringMatch criteria, and evaluates member paths against live
 * objects. Results are memoized in static maps keyed by Class, and failed field or method lookups
 * are stored as the sentinels NULL_FIELD and NULL_METHOD, so repeat calls fail at once with a
 * shared exception and report REFLECTION_LOOKUP_MISS through the boot extension. Path evaluation
 * runs getPathValueImpl, then splitPath, then getPathArrayImpl. That method resolves each segment
 * with resolvePath, reads or invokes it, and passes each result on as the next receiver. Many
 * loops stop after their first pass when AgentFlags.flag351 is true, and this changes what they
 * return.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.logging.DefaultLogger2;
import com.fenvetra.ee.util.logging.Logger2;
import com.fenvetra.ee.util.reflect.MethodKey;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reflection helpers that cache looked-up fields, methods and annotations.
 */
public class ReflectionUtil
        extends ReflectionSupport {

    /**
     * Assigned first in the static block; reportError reaches the boot service provider through
     * it, so every cached-miss path in the field and method lookups depends on it being set.
     */
    private static final BootExtension bootExtension;

    /**
     * Upper bound on the size of the signature set that collectSupertypeSignatures fills, which
     * bounds how many widened parameter lists findMethodWithSignatures tries.
     */
    private static final int MAX_DEPTH = 10;
    private static final String[] EMPTY_STRINGS = new String[]{};

    /**
     * String table built at class load, one entry per index; code refers to entries only by index,
     * so reordering or removing entries changes every message and comparison that uses them,
     * including the type names parseParams matches. It must be initialized before logger, which
     * reads messages[91]; static initializers run in textual order.
     */
    private static final String[] messages = {
        decodeString(decodeChars("")), //  0
        decodeString(decodeChars("")), //  1
        decodeString(decodeChars("")), //  2
        decodeString(decodeChars("")), //  3
        decodeString(decodeChars("")), //  4
        decodeString(decodeChars("")), //  5
        decodeString(decodeChars("")), //  6
        decodeString(decodeChars("")), //  7
        decodeString(decodeChars("")), //  8
        decodeString(decodeChars("")), //  9
        decodeString(decodeChars("")), //  10
        decodeString(decodeChars("")), //  11
        decodeString(decodeChars("")), //  12
        decodeString(decodeChars("")), //  13
        decodeString(decodeChars("")), //  14
        decodeString(decodeChars("")), //  15
        decodeString(decodeChars("")), //  16
        decodeString(decodeChars("")), //  17
        decodeString(decodeChars("")), //  18
        decodeString(decodeChars("")), //  19
        decodeString(decodeChars("")), //  20
        decodeString(decodeChars("")), //  21
        decodeString(decodeChars("")), //  22
        decodeString(decodeChars("")), //  23
        decodeString(decodeChars("")), //  24
        decodeString(decodeChars("")), //  25
        decodeString(decodeChars("")), //  26
        decodeString(decodeChars("")), //  27
        decodeString(decodeChars("")), //  28
        decodeString(decodeChars("")), //  29
        decodeString(decodeChars("")), //  30
        decodeString(decodeChars("")), //  31
        decodeString(decodeChars("")), //  32
        decodeString(decodeChars("")), //  33
        decodeString(decodeChars("")), //  34
        decodeString(decodeChars("")), //  35
        decodeString(decodeChars("")), //  36
        decodeString(decodeChars("")), //  37
        decodeString(decodeChars("")), //  38
        decodeString(decodeChars("")), //  39
        decodeString(decodeChars("")), //  40
        decodeString(decodeChars("")), //  41
        decodeString(decodeChars("")), //  42
        decodeString(decodeChars("")), //  43
        decodeString(decodeChars("")), //  44
        decodeString(decodeChars("")), //  45
        decodeString(decodeChars("")), //  46
        decodeString(decodeChars("")), //  47
        decodeString(decodeChars("")), //  48
        decodeString(decodeChars("")), //  49
        decodeString(decodeChars("")), //  50
        decodeString(decodeChars("")), //  51
        decodeString(decodeChars("")), //  52
        decodeString(decodeChars("")), //  53
        decodeString(decodeChars("")), //  54
        decodeString(decodeChars("")), //  55
        decodeString(decodeChars("")), //  56
        decodeString(decodeChars("")), //  57
        decodeString(decodeChars("")), //  58
        decodeString(decodeChars("")), //  59
        decodeString(decodeChars("")), //  60
        decodeString(decodeChars("")), //  61
        decodeString(decodeChars("")), //  62
        decodeString(decodeChars("")), //  63
        decodeString(decodeChars("")), //  64
        decodeString(decodeChars("")), //  65
        decodeString(decodeChars("")), //  66
        decodeString(decodeChars("")), //  67
        decodeString(decodeChars("")), //  68
        decodeString(decodeChars("")), //  69
        decodeString(decodeChars("")), //  70
        decodeString(decodeChars("")), //  71
        decodeString(decodeChars("")), //  72
        decodeString(decodeChars("")), //  73
        decodeString(decodeChars("")), //  74
        decodeString(decodeChars("")), //  75
        decodeString(decodeChars("")), //  76
        decodeString(decodeChars("")), //  77
        decodeString(decodeChars("")), //  78
        decodeString(decodeChars("")), //  79
        decodeString(decodeChars("")), //  80
        decodeString(decodeChars("")), //  81
        decodeString(decodeChars("")), //  82
        decodeString(decodeChars("")), //  83
        decodeString(decodeChars("")), //  84
        decodeString(decodeChars("")), //  85
        decodeString(decodeChars("")), //  86
        decodeString(decodeChars("")), //  87
        decodeString(decodeChars("")), //  88
        decodeString(decodeChars("")), //  89
        decodeString(decodeChars("")), //  90
        decodeString(decodeChars("")), //  91
        decodeString(decodeChars("")), //  92
        decodeString(decodeChars("")), //  93
        decodeString(decodeChars("")), //  94
        decodeString(decodeChars("")), //  95
        decodeString(decodeChars("")), //  96
        decodeString(decodeChars("")), //  97
        decodeString(decodeChars("")), //  98
        decodeString(decodeChars("")), //  99
        decodeString(decodeChars("")), //  100
        decodeString(decodeChars("")), //  101
        decodeString(decodeChars("")), //  102
        decodeString(decodeChars("")), //  103
        decodeString(decodeChars("")), //  104
        decodeString(decodeChars("")), //  105
        decodeString(decodeChars("")), //  106
        decodeString(decodeChars("")), //  107
        decodeString(decodeChars("")), //  108
        decodeString(decodeChars("")), //  109
        decodeString(decodeChars("")), //  110
        decodeString(decodeChars("")), //  111
        decodeString(decodeChars("")), //  112
        decodeString(decodeChars("")), //  113
        decodeString(decodeChars("")), //  114
        decodeString(decodeChars("")), //  115
        decodeString(decodeChars("")), //  116
        decodeString(decodeChars("")), //  117
        decodeString(decodeChars("")), //  118
        decodeString(decodeChars("")), //  119
        decodeString(decodeChars("")), //  120
        decodeString(decodeChars("")), //  121
        decodeString(decodeChars("")), //  122
        decodeString(decodeChars("")), //  123
        decodeString(decodeChars("")), //  124
        decodeString(decodeChars("")), //  125
        decodeString(decodeChars(""))  //  126
    };

    /**
     * For each receiver class (keys compared by identity), maps a MethodKey of name plus parameter
     * type names to the resolved Method, or to NULL_METHOD once a lookup has failed;
     * invokeMethodOnImpl fills it and findCachedMethod reads it.
     */
    private static ConcurrentMap<Class, ReferenceHashMap<MethodKey, Method>> methodCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * For each root class, maps a path segment's text to the Field or Method that resolvePath
     * found for it, or to NOT_FOUND_MARKER; it holds members rather than values, so one entry
     * serves every instance of that class.
     */
    private static ReferenceHashMap<Class, ReferenceHashMap<String, Object>> objectCache =
            new ReferenceHashMap();
    /**
     * Parameter types parsed from a segment such as a method call with arguments, keyed by the
     * segment's full text; parseParams writes this together with paramValueCache.
     */
    private static Map<String, Class[]> paramTypeCache =
            new ConcurrentHashMap();
    private static Map<String, Object[]> paramValueCache =
            new ConcurrentHashMap();
    /**
     * Maps a whole path string to the trimmed segments produced by splitPath; clearCaches leaves
     * this map intact.
     */
    private static Map<String, String[]> pathCache =
            new ConcurrentHashMap();
    /**
     * For each class (identity keys), maps a field name to its Field or to NULL_FIELD.
     * getFieldCachedOf and getFieldInClass share these per-class maps, keyed only by name, so
     * whichever lookup runs first for a name decides what the other sees.
     */
    private static ConcurrentMap<Class, ConcurrentMap<String, Field>> fieldCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * All interface names reachable from a class, as computed by getAllInterfaceNames; the cached
     * array is returned to callers directly.
     */
    private static ReferenceHashMap<Class, String[]> allInterfacesCache =
            new ReferenceHashMap();
    /**
     * Direct interface names of a class in getInterfaces order, filled by getDirectInterfaceNames.
     */
    private static ReferenceHashMap<Class, String[]> directInterfacesCache =
            new ReferenceHashMap();
    private static ReferenceHashMap<Class, String[]> interfaceNamesCache =
            new ReferenceHashMap();
    /**
     * Starts as a DefaultLogger2 and is replaced by initLogger; volatile so that every thread sees
     * the replacement.
     */
    private static volatile Logger2 logger = new DefaultLogger2(messages[91]);
    /**
     * Sentinel stored in methodCache to mean "looked up and not found"; it is compared only by
     * identity and is assigned in the static block.
     */
    private static Method NULL_METHOD = null;
    /**
     * Field counterpart of NULL_METHOD, stored in fieldCache after a failed field lookup and
     * compared by identity.
     */
    private static Field NULL_FIELD = null;
    /**
     * One shared instance thrown for every cached field miss, so a repeated miss does not allocate
     * a new exception.
     */
    private static ReflectionException notFoundFieldException =
            new ReflectionException(messages[125], true);
    /**
     * One shared instance thrown for every cached method miss, in invokeMethodOnImpl and in
     * invokeMethod.
     */
    private static ReflectionException notFoundMethodException =
            new ReflectionException(messages[126], true);
    /**
     * Declared annotations for each Method, built with WEAK keys and WEAK values; used by
     * getMethodAnnotations.
     */
    private static ReferenceHashMap<Method, Annotation[]> annotationsCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.WEAK);
    /**
     * Declared member methods of each annotation type, built with WEAK keys and values; consulted
     * for every annotation that the value getters scan.
     */
    private static ReferenceHashMap<Class<? extends Annotation>, Method[]> annotationMethodsCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.WEAK);
    /**
     * Declared fields for each class, used by getFieldsOf; initial capacity 32, with WEAK keys and
     * values.
     */
    private static Map<Class, Field[]> declaredFieldsCache =
            new ReferenceHashMap(32,
            ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.WEAK);
    /**
     * Results of getSimpleName for non-array classes; kept bounded by MAX_CACHE_SIZE.
     */
    private static final ReferenceHashMap<Class<?>, String> simpleNameCache =
            new ReferenceHashMap();
    /**
     * When simpleNameCache's estimated size reaches this count, getSimpleName clears the whole
     * cache before inserting, so the cache restarts from empty instead of evicting entries one by
     * one.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    private static String labelText;

    static {
        // Set before the sentinels so that it is available even if the code below throws.
        bootExtension = JavaAgentBootExtension.getInstance();

        try {
            // Any declared member serves as a sentinel because it is only compared by identity.
            // Reflection lookups such as getMethod return fresh Method and Field copies, so a
            // member found later will not be this exact object.
            NULL_METHOD = ReflectionUtil.class.getDeclaredMethods()[0];

            NULL_FIELD = ReflectionUtil.class.getDeclaredFields()[0];

            // On an empty member array, indexing throws ArrayIndexOutOfBoundsException; it is
            // caught below and rethrown as IllegalStateException, which fails initialization of
            // the whole class.
            if ((NULL_FIELD == null) || (NULL_METHOD == null)) {
                throw new IllegalStateException(messages[124]);
            }

        } catch (Exception ex) {
            // logger is already assigned here because its initializer appears earlier in the class
            // and static initializers run in order.
            logger.debug(decodeString(decodeChars("")), ex);
            throw new IllegalStateException(ex);
        }

        labelText = decodeString(decodeChars(""));
    }

    private static void resetInit() {
        
    }

    public static void initLogger() {
        // Keeps the same logger name as the default logger; messages logged before this call go to
        // the DefaultLogger2.
        logger = new LoggerAdapter(Logger.getLogger(messages[91]));
    }

    public static void clearCaches() {
        // Drops cached methods, fields, resolved path members, parsed parameters and class-level
        // annotation lists, including recorded misses, so failed lookups are retried afterwards.
        // The path-split, interface-name, simple-name, declared-field and per-method annotation
        // caches are not cleared.
        methodCache.clear();
        fieldCache.clear();
        objectCache.clear();
        paramTypeCache.clear();
        paramValueCache.clear();
        classAnnotationsCache.clear();
        declaredAnnotationsCache.clear();
    }

    /**
     * Get the name of the class of the given instance.
     */
    public static String getSimpleClassName(Object instance) {
        // Returns getClassName, which is the full binary name from Class.getName, not the value
        // that Class.getSimpleName gives.
        return getClassName(instance.getClass());
    }

    /**
     * Get the simple name of the class.
     */
    public static String getSimpleName(Class<?> clazz) {
        // A cache hit returns at once. Array types recurse on their component type and append
        // messages[6] once per dimension, and are never cached themselves; for example, a
        // two-dimensional int array recurses twice before reaching int.
        String name = simpleNameCache.get(clazz);
        if (name != null) {
            return name;
        } else if (clazz.isArray()) {
            return getSimpleName(clazz.getComponentType()) + messages[6];
        } else {
            // If getSimpleName() fails, derive the name from getName().
            try {
                // Class.getSimpleName can throw InternalError for class names it cannot parse;
                // that case is handled in the catch below.
                name = clazz.getSimpleName();

                //Guard against unbounded caches
                if (simpleNameCache.estimatedSize() >= MAX_CACHE_SIZE) {
                    simpleNameCache.clear();
                }
                simpleNameCache.putIfAbsent(clazz, name);

                return name;
            } catch (InternalError e) {
                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(messages[5] + clazz.getName() + "");
                    sb.append(messages[4]);
                    logger.debug(sb.toString(), e);
                }
                // Fallback for a nested class: take the part of its binary name after the
                // enclosing class's name and strip the inner prefix. For enclosing a.Outer,
                // a.Outer$Inner leaves $Inner, which becomes Inner; a.Outer$1Local becomes Local;
                // an anonymous a.Outer$1 becomes an empty name. A top-level class returns its full
                // name.
                Class<?> parent = clazz.getEnclosingClass();
                if (parent == null) {
                    return clazz.getName();
                } else {
                    String parentName = parent.getName();
                    String fullName = clazz.getName();
                    return stripInnerPrefix(fullName.substring(parentName.length()));
                }
            }
        }
    }

    /**
     * Strips a leading '$' and the digits after it, or else everything up to
     * and including the last '$'.
     */
    protected static String stripInnerPrefix(String name) {
        // Traces: $12Foo starts with '$', so the digits are skipped and the result is Foo; a$b$C
        // has no leading '$', so the text after the last '$' is returned, giving C; Plain has no
        // '$' and is returned unchanged. A zero-length name skips both branches and comes back as
        // it is.
        int len = name.length();
        if ((len >= 1) && (name.charAt(0) == '$')) {
            int index = 1;
            for (; (index < len) && Character.isDigit(name.charAt(index)); index++) {
            }
            return name.substring(index);
        }

        int lastDollarIndex = name.lastIndexOf('$');
        if (lastDollarIndex == -1) {
            return name;
        } else {
            return name.substring(lastDollarIndex + 1);
        }
    }

    /**
     * Return the fully qualified class name.
     */
    public static String getClassName(Class<?> clazz) {
        return clazz.getName();
    }

    public static boolean isArrayType(final Class<?> type) {
        // Null-safe: a null type counts as not an array.
        return type != null && type.isArray();
    }

    /** A new array of the given length whose component type is the class of the given object (Object if null). */
    public static Object newArray(final Object prototype, final int length) {
        // The component type is the prototype's runtime class. A String prototype with length 3
        // gives String[3], and a null prototype with length 2 gives Object[2].
        return Array.newInstance(prototype == null ? Object.class : prototype.getClass(), length);
    }

    /** The type as written in source, e.g. {@code java.lang.String[]}. */
    public static String describe(final Class<?> type) {
        // A null type is rendered by String.valueOf as the text null; otherwise Class.getTypeName
        // gives names such as java.lang.String[] for arrays.
        return type == null ? String.valueOf((Object) null) : type.getTypeName();
    }

    public static String getCodeLocation(Class clazz) {
        // No null checks: a class with no code source, or a code source with no location, makes
        // this chain throw NullPointerException. printClassInfo and appendClassDescription test
        // for that case before reading the location.
        return clazz.getProtectionDomain().getCodeSource().getLocation().toString();
    }

    /**
     * Test whether the class equals, implements or extends a type with the
     * given name.
     *
     * @param className The fully qualified name of the type against which to
     * test.
     */
    public static boolean isOfType(Class clazz, String className) {
        // Checks run cheapest first: the exact name, then every interface reachable from the class
        // (cached by getAllInterfaceNames), then a walk up the superclasses. For example,
        // ArrayList tested against java.util.List succeeds in the interface step.
        if (clazz.getName().equals(className)) {
            return true;
        } else if (hasInterfaceNamed(clazz, className)) {
            return true;
        } else if (hasAncestorNamed(clazz, className)) {
            return true;
        }
        return false;
    }

    public static boolean implementsInterface(Class receiverClass, String interfaceName) {
        // Only interfaces that receiverClass itself declares are checked; interfaces inherited
        // from superclasses or superinterfaces do not count. hasInterfaceNamed covers those.
        for (String name : getDirectInterfaceNames(receiverClass)) {
            if (interfaceName.equals(name)) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    public static boolean hasInterfaceInHierarchy(Class receiverClass, String interfaceName) {
        // Walks the superclass chain and checks the interfaces each class declares directly, but
        // not the superinterfaces of those interfaces. If C extends B and B implements
        // java.util.List, asking for List on C is true, while asking for java.util.Collection is
        // false.
        Class curClass = receiverClass;
        while (curClass != null) {
            for (String name : getDirectInterfaceNames(curClass)) {
                if (interfaceName.equals(name)) {
                    return true;
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }
            curClass = curClass.getSuperclass();
            if (AgentFlags.flag351) {
                return false;
            }
        }
        return false;
    }

    public static boolean hasInterfaceMatch(Class receiverClass, StringMatch interfaceNameMatch) {
        // Same walk as hasInterfaceInHierarchy, with a StringMatch instead of an exact name, so
        // superinterfaces are again not tested.
        Class curClass = receiverClass;
        while (curClass != null) {
            for (String name : getDirectInterfaceNames(curClass)) {
                if (interfaceNameMatch.matchString(name)) {
                    return true;
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }
            curClass = curClass.getSuperclass();
            if (AgentFlags.flag351) {
                return false;
            }
        }
        return false;
    }

    private static String[] getDirectInterfaceNames(Class clazz) {
        // Cached per class; the cached array itself is returned, so callers must not modify it.
        // Two threads may compute the same entry at once, and the later put simply replaces an
        // equal array.
        String[] interfaceNames = directInterfacesCache.get(clazz);
        if (interfaceNames == null) {
            Class[] interfaces = clazz.getInterfaces();
            interfaceNames = new String[interfaces.length];
            int i = 0;
            for (int ix = interfaces.length; i < ix; i++) {
                interfaceNames[i] = interfaces[i].getName();
                if (AgentFlags.flag351) {
                    break;
                }
            }
            directInterfacesCache.put(clazz, interfaceNames);
            return interfaceNames;
        }
        return interfaceNames;
    }

    public static boolean implementsInterfaceMatch(Class receiverClass, StringMatch interfaceNameMatch) {
        // Direct interfaces of receiverClass only, tested with the criterion; compare
        // hasInterfaceMatchAll, which tests every reachable interface.
        String[] interfaceNames = getDirectInterfaceNames(receiverClass);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (interfaceNameMatch.matchString(interfaceNames[i])) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    public static boolean hasInterfaceNamed(Class receiverClass, String interfaceName) {
        // Uses the full reachable set: superinterfaces and the interfaces of superclasses are
        // included.
        String[] interfaceNames;
        interfaceNames = getAllInterfaceNames(receiverClass);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (interfaceNames[i].equals(interfaceName)) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    public static String[] getAllInterfaceNames(Class receiverClass) {
        // The LinkedHashSet removes duplicates and keeps discovery order, depth-first. For an
        // interface the set holds its superinterfaces but not the interface itself. For a class,
        // collectSuperInterfaces gathers each class's direct interfaces and their ancestors; for
        // example, a class implementing List yields List, then Collection and Iterable.
        String[] interfaceNames = allInterfacesCache.get(receiverClass);
        if (interfaceNames == null) {
            LinkedHashSet<String> interfaceNamesSet = new LinkedHashSet();
            if (receiverClass.isInterface()) {
                collectInterfaces(receiverClass, interfaceNamesSet);
                if (AgentFlags.flag351) {
                    collectSuperInterfaces(receiverClass, interfaceNamesSet);
                }
            } else {
                collectSuperInterfaces(receiverClass, interfaceNamesSet);
            }
            interfaceNames = interfaceNamesSet.toArray(new String[interfaceNamesSet.size()]);
            allInterfacesCache.put(receiverClass, interfaceNames);
        }
        return interfaceNames;
    }

    private static void collectSuperInterfaces(Class<?> curClass, LinkedHashSet<String> interfaceNamesSet) {
        // The loop stops at the first class without a superclass, so Object is never scanned;
        // Object declares no interfaces, so nothing is missed. Interfaces and primitive types have
        // no superclass, so they add nothing here.
        while (curClass.getSuperclass() != null) {
            Class[] interfaceArray;
            interfaceArray = curClass.getInterfaces();
            for (int i = 0; i < interfaceArray.length; i++) {
                interfaceNamesSet.add(interfaceArray[i].getName());
                collectInterfaces(interfaceArray[i], interfaceNamesSet);
                if (AgentFlags.flag351) {
                    break;
                }
            }
            curClass = curClass.getSuperclass();
            if (AgentFlags.flag351) {
                return;
            }
        }
    }

    private static void collectInterfaces(Class<?> subInterface, LinkedHashSet<String> interfaceNamesSet) {
        Class[] subInterfaceFoo;
        // Recursion depth equals the depth of interface inheritance; when a superinterface is
        // shared by several paths it is visited again, but the set keeps only one copy of its
        // name.
        subInterfaceFoo = subInterface.getInterfaces();
        for (int j = 0; j < subInterfaceFoo.length; j++) {
            Class<?> currentInterface = subInterfaceFoo[j];
            interfaceNamesSet.add(currentInterface.getName());
            collectInterfaces(currentInterface, interfaceNamesSet);
            if (AgentFlags.flag351) {
                break;
            }
        }
    }

    public static boolean hasInterfaceMatchAll(Class receiverClass, StringMatch interfaceNameMatch) {
        // Tests every reachable interface name, as gathered by getAllInterfaceNames, against the
        // criterion.
        String[] interfaceNames;
        interfaceNames = getAllInterfaceNames(receiverClass);
        for (int i = 0; i < interfaceNames.length; i++) {
            if (interfaceNameMatch.matchString(interfaceNames[i])) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    /**
     * Both arguments must be non-null. The result is also true when the classes are equal, or when
     * baseClass is an interface that instanceClass implements.
     */
    public static boolean isSubclassOf(Class instanceClass, Class baseClass) {
        // isAssignableFrom returns true if "baseClass" is of the
        // same type as "instanceClass", or if it's a superclass
        // or an interface implemented by it.
        return (baseClass.isAssignableFrom(instanceClass));
    }

    /**
     * Test whether the class directly extends a class with the given name.
     *
     * @param className The fully qualified name of the ancestor for which to
     * search.
     */
    public static boolean hasSuperclassNamed(Class topClass, String className) {
        // Only the immediate superclass is compared. For Object, interfaces and primitive types
        // getSuperclass returns null, and this throws NullPointerException.
        return (topClass.getSuperclass().getName().equals(className));
    }

    /**
     * Test whether the class directly extends a class matching the given
     * criterion.
     *
     * @param className The criterion for the superclass name.
     */
    public static boolean superclassMatches(Class topClass, StringMatch className) {
        // Like hasSuperclassNamed, this throws NullPointerException for a class that has no
        // superclass.
        return className.matchString(topClass.getSuperclass().getName());
    }

    /**
     * Test whether the class, or any superclass in its inheritance chain,
     * directly extends a class matching the given criterion.
     *
     * @param className The criterion for the superclass names.
     */
    public static boolean superclassChainMatches(Class topClass, StringMatch className) {
        // Tests the name of every ancestor but not topClass itself: for C extends B, it tests B
        // and then Object. A null class, or one without a superclass, returns false.
        Class curClass = topClass;
        while (curClass != null && curClass.getSuperclass() != null) {
            if (className.matchString(curClass.getSuperclass().getName())) {
                return true;
            }
            curClass = curClass.getSuperclass();
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    /**
     * Test whether the class has an ancestor with the given name.
     *
     * @param className The fully qualified name of the ancestor for which to
     * search.
     */
    public static boolean hasAncestorNamed(Class startClass, String className) {
        // anything extends Object!
        if (startClass.getName().equals(messages[33]) || startClass.getSuperclass() == null) {
            return false;
        } else if (startClass.getSuperclass().getName().equals(className)) {
            return true;
        } else {
            // One stack frame per inheritance level. The start class's own name is never compared,
            // only its ancestors'. The walk ends at the class named by messages[33] or at any
            // class without a superclass.
            return hasAncestorNamed(startClass.getSuperclass(), className);
        }
    }

    /**
     * Test whether the class has an ancestor matching the given criterion.
     *
     * @param className A {@link StringMatch} against which tests for the
     * ancestor's class name are performed.
     */
    public static boolean hasAncestorMatch(Class startClass, StringMatch className) {
        // anything extends Object!
        if (startClass.getName().equals(messages[33])) {
            return false;
        }

        // Same walk as hasAncestorNamed, but each superclass name is tested with a StringMatch;
        // recursion depth equals the depth of the inheritance chain.
        Class superclass = startClass.getSuperclass();

        // Interfaces and primitive types have no superclass.
        if (superclass == null) {
            return false;
        }

        if (className.matchString(superclass.getName())) {
            return true;
        } else {
            return hasAncestorMatch(startClass.getSuperclass(), className);
        }
    }

    /**
     * Determines if we can legally assign an object of instance class to a
     * baseClass parameter. This can be either an instance of baseClass, or a
     * subclass, or an interface implemented by the class.
     *
     * @param baseClass Type to assign to.
     *
     */
    public static boolean isAssignableTo(Class instanceClass, Class baseClass) {
        // Same test as isSubclassOf: equal classes, superclasses and implemented interfaces all
        // count as assignable.
        return baseClass.isAssignableFrom(instanceClass);
    }

    /**
     * Return true if there is an annotation of type annotationName declared on
     * the class
     */
    public static boolean hasDeclaredAnnotationNamed(Class clazz, String annotationName) {
        // Only annotations present directly on this class (getDeclaredAnnotations) are scanned.
        // Comparison is by type name, so an annotation type with the same name from another class
        // loader still matches.
        List<Annotation> annotations = getAnnotationList(clazz);
        for (Annotation a : annotations) {
            if (a.annotationType().getName().equals(annotationName)) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    /**
     * Determines whether any of the annotations on the specified class or one
     * of its ancestors matches the annotation name.
     */
    public static boolean hasAnnotationInHierarchy(Class clazz, String annotationName) {

        // Declared annotations are checked at each level of the superclass chain, so annotations
        // on ancestors are found even when their type is not marked @Inherited. Interfaces are not
        // scanned.
        Class c = clazz;
        // keep iterating until we get to the top of the ancestral heirarachy
        // or we find the annotation somewhere
        while (c != null) {
            List<Annotation> annotations = getAnnotationList(c);
            for (Annotation a : annotations) {
                if (a.annotationType().getName().equals(annotationName)) {
                    return true;
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }

            // on to the next ancestor
            c = c.getSuperclass();
            if (AgentFlags.flag351) {
                return false;
            }
        }

        return false;
    }

    public static boolean hasAnnotationTargetMatch(Class clazz, StringMatch annotationTypeMatch) {
        try {

            // Only annotations whose type name equals messages[87] or messages[88] are examined.
            // For those, the member named messages[89] is read reflectively as a Class array, and
            // the criterion is tested against the names of those classes, not the annotation's own
            // name. Any exception, including a ClassCastException when the member is not a Class
            // array, is logged and the method returns false.
            Class c = clazz;
            // keep iterating until we get to the top of the ancestral heirarachy
            // or we find the annotation somewhere
            while (c != null) {
                Annotation[] annotations = getAnnotationsArray(c);
                for (int j = 0; j < annotations.length; j++) {
                    Annotation annot = annotations[j];
                    Class annotationClass = annot.annotationType();
                    String interceptingAnnotationTypeName = annotationClass.getName();
                    if (interceptingAnnotationTypeName.equals(messages[87]) || interceptingAnnotationTypeName.equals(messages[88])) {
                        // invokeNoArgs resolves the member on the annotation object's runtime
                        // class, so the lookup is cached in methodCache for that class.
                        Class[] interceptedClasses = (Class[]) invokeNoArgs(annot, messages[89]);
                        if (interceptedClasses != null) {
                            for (Class interceptedClass : interceptedClasses) {
                                if (annotationTypeMatch.matchString(interceptedClass.getName())) {
                                    return true;
                                }
                                if (AgentFlags.flag351) {
                                    break;
                                }
                            }
                        }
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }

                // on to the next ancestor
                c = c.getSuperclass();
                if (AgentFlags.flag351) {
                    return false;
                }
            }

            return false;
        } catch (Exception ex) {
            // logged only, not reported as an agent error
            logger.error(messages[86], ex);
            return false;
        }
    }

    private static List<Annotation> getAnnotationList(Class clazz) {
        // The hierarchy and declared-annotation tests use declared annotations only, whereas
        // hasAnnotationOfType and hasAnnotationInSupers use getAllAnnotationList.
        return getDeclaredAnnotationList(clazz);
    }

    /**
     * Return true if there is an annotation with a class name matching the
     * annotationTypeMatcher declared on the class
     */
    public static boolean hasAnnotationMatch(Class clazz, StringMatch annotationTypeMatch) {

        // Declared annotations of this class only; each annotation type name is tested with the
        // criterion.
        List<Annotation> annotations = getAnnotationList(clazz);
        for (Annotation a : annotations) {
            if (annotationTypeMatch.matchString(a.annotationType().getName())) {
                return true;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return false;
    }

    /**
     * Determine if the class or any of its ancestors has an annotation of the
     * given type.
     */
    public static boolean hasAnnotationOfType(Class clazz,
            Class annotationType) {

        // At each level it uses all annotations, including @Inherited ones from superclasses, and
        // compares type names rather than Class objects, so a copy of the type from another class
        // loader matches. The walk stops at Object, or at null: interfaces and primitive types
        // reach null after their own level.
        if (null == clazz) {
            return false;
        }
        if (isObjectClass(clazz)) {
            return false; // non-inherited annot not on object class
        } else {
            List<Annotation> annotations = getAllAnnotationList(clazz);
            for (Annotation annot : annotations) {
                if (annot.annotationType().getName().equals(
                        annotationType.getName())) {
                    return true;
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }
            // One recursive call per superclass, so stack depth equals the depth of the
            // inheritance chain.
            return hasAnnotationOfType(clazz.getSuperclass(), annotationType);
        }
    }

    private static boolean isObjectClass(Class clazz) {
        return clazz == Object.class;
    }

    public static boolean hasAnnotationNamed(Class clazz, String annotationName) {
        // Wraps the name in an EQUALS StringMatch, which turns this into an exact type-name test
        // over the class and its superclasses.
        return hasAnnotationInSupers(clazz, new StringMatch(StringMatchType.EQUALS, annotationName));
    }

    /**
     * Determine if the class or any of its ancestors has an annotation that
     * matches the given StringMatch.
     */
    public static boolean hasAnnotationInSupers(Class clazz,
            StringMatch annotationTypeMatch) {

        if (null == clazz) {
            return false; // interfaces and primitive types have no superclass
        }
        if (isObjectClass(clazz)) {
            return false; // non-inherited annot not on object class
        } else {
            // Same walk as hasAnnotationOfType, with a StringMatch applied to each annotation type
            // name.
            List<Annotation> annotations = getAllAnnotationList(clazz);
            for (Annotation a : annotations) {
                if (annotationTypeMatch.matchString(a.annotationType().getName())) {
                    return true;
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }
            return hasAnnotationInSupers(clazz.getSuperclass(), annotationTypeMatch);
        }
    }

    /**
     * Retrieve a list of all annotations, both inherited and declared.
     */
    private static List<Annotation> getAllAnnotationList(Class clazz) {
        // Inherited and declared annotations (getAnnotations), cached in classAnnotationsCache.
        // The two kinds need separate caches because the same class key maps to different lists.
        return loadAnnotations(clazz,
                ReflectionUtility.AnnotationType.ALL_ANNOTATIONS,
                classAnnotationsCache);
    }

    private static List<Annotation> getDeclaredAnnotationList(Class clazz) {
        // Annotations present directly on the class (getDeclaredAnnotations), cached in
        // declaredAnnotationsCache.
        return loadAnnotations(clazz,
                ReflectionUtility.AnnotationType.DECLARED_ANNOTATIONS,
                declaredAnnotationsCache);
    }

    private static List<Annotation> loadAnnotations(Class<?> clazz,
            ReflectionUtility.AnnotationType aType,
            Map<Class<?>, List<WeakReference<Annotation>>> annotationCache) {
        List<Annotation> aList;
        // The cache holds weak references to the annotation objects. On a hit, unwrapReferences
        // drops any that have been collected, so a later call can return fewer annotations than
        // the first. On a miss the first call returns a fixed-size Arrays.asList view of the fresh
        // array. A class with no annotations caches an empty list, and later hits on that list
        // fall through to an empty result.
        List<WeakReference<Annotation>> weakAList = annotationCache.get(clazz);
        if (weakAList == null) {
            Annotation[] annotations = (aType == ReflectionUtility.AnnotationType.ALL_ANNOTATIONS)
                    ? clazz.getAnnotations()
                    : clazz.getDeclaredAnnotations();
            if (annotations.length > 0) {
                aList = Arrays.asList(annotations);
                weakAList = new LinkedList<WeakReference<Annotation>>();
                for (Annotation a : annotations) {
                    WeakReference<Annotation> b = new WeakReference<Annotation>(a);
                    weakAList.add(b);
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
                annotationCache.put(clazz, weakAList);
                if (AgentFlags.flag351) {
                    aList = Collections.emptyList();
                    annotationCache.put(clazz, Collections.<WeakReference<Annotation>>emptyList());
                }
            } else { // no annotations
                aList = Collections.emptyList();
                annotationCache.put(clazz, Collections.<WeakReference<Annotation>>emptyList());
            }
            if (!AgentFlags.flag351) {
                return aList;
            }
        }
        if (weakAList.size() > 0) {
            aList = unwrapReferences(weakAList);
            if (!AgentFlags.flag351) {
                return aList;
            }
        }
        aList = Collections.emptyList();
        return aList;
    }

    private static <E> List<E> unwrapReferences(
            List<WeakReference<E>> aRefs) {

        // Builds a new list on every call and skips references whose referent has been cleared;
        // list order follows the cached order.
        List<E> list = new LinkedList<E>();
        for (WeakReference<E> a : aRefs) {
            E value = a.get();
            if (value != null) {
                list.add(value);
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return list;
    }
    /**
     * Built with WEAK keys and STRONG values. It is initialized in textual order after the static
     * block, so nothing in that block may use it.
     */
    private static final ReferenceHashMap<Class<?>, List<WeakReference<Annotation>>> classAnnotationsCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.STRONG);
    /**
     * Same configuration as classAnnotationsCache, but it holds only declared annotations.
     */
    private static final ReferenceHashMap<Class<?>, List<WeakReference<Annotation>>> declaredAnnotationsCache =
            new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.STRONG);

    /**
     * Get an annotation's value.
     *
     * @param instance The object instance holding the annotation
     * @param annotationType The type name (class name) of the annotation
     * @param methodName The name of the method on that annotation to return
     * @throws ReflectionException Exceptions on reflection calls are wrapped in
     * exceptions and rethrown
     */
    public static Object getAnnotationValue(Object instance, String annotationType, String methodName) throws ReflectionException {
        // Only annotations declared on the instance's runtime class are scanned; superclasses are
        // not. The first annotation whose type name matches and the first member named methodName
        // win. The result is null when no annotation matches or when the matching annotation has
        // no such member. InvocationTargetException is unwrapped, so the member's own exception
        // becomes the cause.
        Annotation[] annotations = getAnnotationsArray(instance.getClass());
        for (Annotation annot : annotations) {
            Method[] annotationMethods = getAnnotationMethods(annot.annotationType());
            if (annot.annotationType().getName().equals(annotationType)) {
                for (Method method : annotationMethods) {
                    if (method.getName().equals(methodName)) {
                        try {
                            // Makes the member callable even when the annotation type is not
                            // public to this class.
                            method.setAccessible(true);

                            return method.invoke(annot);
                        } catch (IllegalAccessException ex) {
                            throw new ReflectionException(messages[85]
                                    + annotationType + messages[15] + instance.getClass().getName() + "", ex);
                        } catch (InvocationTargetException ex) {
                            throw new ReflectionException(messages[85]
                                    + annotationType + messages[0] + "" + instance.getClass().getName() + messages[2], ex.getTargetException());
                        }
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return null;
    }

    public static Object getMethodAnnotationValue(Method method, String annotationType, String methodName) throws ReflectionException {
        // Same lookup as getAnnotationValue, applied to the method's declared annotations from
        // annotationsCache.
        Annotation[] annotations = getMethodAnnotations(method);
        for (Annotation annot : annotations) {
            Method[] annotationMethods = getAnnotationMethods(annot.annotationType());
            if (annot.annotationType().getName().equals(annotationType)) {
                for (Method m : annotationMethods) {
                    if (m.getName().equals(methodName)) {
                        try {
                            m.setAccessible(true);

                            return m.invoke(annot);
                        } catch (IllegalAccessException ex) {
                            throw new ReflectionException(messages[85]
                                    + annotationType + messages[15] + method.getName() + "", ex);
                        } catch (InvocationTargetException ex) {
                            throw new ReflectionException(messages[85]
                                    + annotationType + messages[0] + "" + method.getClass().getName() + messages[2], ex.getTargetException());
                        }
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return null;
    }

    public static Object getAnnotationValueFromSet(Object instance, Set<String> annotationTypes, String methodName) throws ReflectionException {
        // Like getAnnotationValue, but any type name in the set matches; the first match in
        // declaration order wins. An empty set always gives null.
        Annotation[] annotations = getAnnotationsArray(instance.getClass());
        for (Annotation annot : annotations) {
            Method[] annotationMethods = getAnnotationMethods(annot.annotationType());
            if (annotationTypes.contains(annot.annotationType().getName())) {
                for (Method method : annotationMethods) {
                    if (method.getName().equals(methodName)) {
                        try {
                            method.setAccessible(true);

                            return method.invoke(annot);
                        } catch (IllegalAccessException ex) {
                            throw new ReflectionException(messages[3] + annotationTypes + messages[0] + "" + instance.getClass().getName() + "", ex);
                        } catch (InvocationTargetException ex) {
                            throw new ReflectionException(messages[1] + annotationTypes + messages[0] + "" + instance.getClass().getName() + messages[2], ex.getTargetException());
                        }
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return null;
    }

    public static Object getClassAnnotationValue(Class instance, Set<String> annotationTypes, String methodName) throws ReflectionException {
        // Walks the superclasses until one level yields a value. Annotation members never hold
        // null in Java, so a null from getAnnotationValueOf always means nothing matched at that
        // level. For example, a value declared on base class B is returned for subclass C when C
        // has no such annotation.
        Class curClass = instance;
        Object annotationValueObject = null;
        while (curClass != null && annotationValueObject == null) {
            annotationValueObject = getAnnotationValueOf(curClass, annotationTypes, methodName);
            curClass = curClass.getSuperclass();
            if (AgentFlags.flag351) {
                break;
            }
        }
        return annotationValueObject;
    }

    private static Object getAnnotationValueOf(Class clazz, Set<String> annotationTypes, String methodName) throws ReflectionException {
        // Single-class version of getAnnotationValueFromSet that takes a Class instead of an
        // instance; getClassAnnotationValue calls it once per level.
        Annotation[] annotations = getAnnotationsArray(clazz);
        for (Annotation annot : annotations) {
            Method[] annotationMethods = getAnnotationMethods(annot.annotationType());
            if (annotationTypes.contains(annot.annotationType().getName())) {
                for (Method method : annotationMethods) {
                    if (method.getName().equals(methodName)) {
                        try {
                            method.setAccessible(true);

                            return method.invoke(annot);
                        } catch (IllegalAccessException ex) {
                            throw new ReflectionException(messages[3] + annotationTypes + messages[0] + "" + clazz.getName() + "", ex);
                        } catch (InvocationTargetException ex) {
                            throw new ReflectionException(messages[1] + annotationTypes + messages[0] + "" + clazz.getName() + messages[2], ex.getTargetException());
                        }
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return null;
    }

    /**
     * Default constructor.
     */
    public ReflectionUtil() {
    }

    /**
     * Get a static field value of a class loaded by name.
     *
     * @param classLoader The ClassLoader in which name the class is to be
     * loaded.
     *
     */
    public static Object getStaticFieldValue(String name, ClassLoader classLoader, String fieldName) throws ReflectionException {
        // Class.forName with initialize true runs the class's static initializers if they have not
        // yet run. The field is then read with a null receiver and with inheritance, so it may be
        // declared on a superclass. Reading an instance field this way fails in Field.get.
        try {
            Class receiverClass = Class.forName(name, true, classLoader);
            return getFieldInClass(receiverClass, null, fieldName, true);
        } catch (ClassNotFoundException ex) {
            throw new ReflectionException(messages[74] + name + messages[73] + fieldName + "", ex);
        }
    }

    /**
     * Set a field value, searching superclasses if byInheritance is true.
     *
     * @param creceiver The target of the field reference.
     */
    public static void setFieldValue(Object creceiver, String name, Object replacement, boolean byInheritance) throws ReflectionException {

        try {
            // Uncached lookup; setAccessible allows private fields to be written. A replacement of
            // the wrong type causes IllegalArgumentException, which is not caught here and reaches
            // the caller as it is.
            Field field = findField(creceiver.getClass(), name, byInheritance);
            field.setAccessible(true);

            field.set(creceiver, replacement);

        } catch (NoSuchFieldException ex) {
            throw new ReflectionException(messages[24] + name + messages[15] + creceiver.getClass().getName() + messages[11], ex);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(messages[25] + name + messages[15] + creceiver.getClass().getName() + "", ex);
        }

    }

    /**
     * Set the value of a public field.
     *
     * @param obj The target of the field reference.
     */
    public static void setPublicField(Object obj, String fieldName, Object replacement) throws ReflectionException {
        try {
            // getField finds only public fields, including those inherited from superclasses and
            // interfaces.
            Field field = obj.getClass().getField(fieldName);
            field.setAccessible(true);

            field.set(obj, replacement);

        } catch (NoSuchFieldException ex) {
            throw new ReflectionException(messages[24] + fieldName + messages[15] + obj.getClass().getName() + messages[11], ex);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(messages[25] + fieldName + messages[15] + obj.getClass().getName() + "", ex);
        }
    }

    /**
     * Get a field value, returning the value. The field is found even w/ access
     * modifiers. If the field value is a primitive, it is returned as an
     * Object, rather than a primitive.
     *
     * @param receiver The target object of the reference.
     *
     * @return Object
     *
     */
    public static Object getFieldValue(Object receiver, String fieldName) throws ReflectionException {
        // Looks only at fields declared by the runtime class, never at superclasses, and goes
        // through fieldCache.
        return getFieldOf(receiver.getClass(), receiver, fieldName);
    }

    /**
     * Get a field value, searching superclasses, and log failures that are
     * not quiet to the given logger.
     */
    public static <T> T getFieldQuietly(Logger logger, Object receiver,
            String fieldName) {
        // Searches superclasses too. Any ReflectionException gives null, and it is logged only
        // when it is not quiet. The cast is unchecked, so a wrong T shows up as a
        // ClassCastException where the caller uses the result.
        Object value = null;
        try {
            value = getFieldValueFlag(receiver, fieldName, true);
        } catch (ReflectionException ex) {
            if (!ex.isQuiet()) {
                logger.error(String.format(messages[34], fieldName), ex);
            }
        }
        return (T) value;
    }

    /**
     * Get a field value, returning the value. The field is found even w/ access
     * modifiers. If the field value is a primitive, it is returned as an
     * Object, rather than a primitive.
     *
     * @param receiver The target object of the reference.
     *
     * @return Object
     *
     */
    public static Object getFieldValueFlag(Object receiver, String fieldName, boolean byInheritance) throws ReflectionException {
        // Uses the runtime class of receiver, so receiver must not be null; byInheritance decides
        // whether superclasses are searched.
        return getFieldInClass(receiver.getClass(), receiver, fieldName, byInheritance);
    }

    /**
     * Get the value of a field declared in the given class.
     *
     * @param receiverClass The receiver class in which to look for the field.
     * @param receiver The receiver of the reference.
     * @throws ReflectionException
     */
    public static Object getFieldOf(Class receiverClass, Object receiver, String fieldName) throws ReflectionException {
        // Declared fields of receiverClass only; superclasses are not searched.
        return getFieldInClass(receiverClass, receiver, fieldName, false);
    }

    /**
     * Get the value of a public field, caching the lookup.
     *
     * @param receiver The target object of the reference.
     *
     * @return Object
     *
     */
    public static Object getFieldCached(Object receiver, String fieldName) throws ReflectionException {
        // Public fields only, including inherited public fields, found through getField and
        // cached.
        return getFieldCachedOf(receiver.getClass(), receiver, fieldName);
    }

    /**
     * Get the value of a public field of the given class.
     *
     * @param receiverClass The receiver class in which to look for the field.
     * @param receiver The receiver of the reference.
     * @throws ReflectionException
     */
    public static Object getFieldCachedOf(Class receiverClass, Object receiver, String fieldName) throws ReflectionException {
        // Find-or-create: putIfAbsent followed by get makes racing threads share one inner map.
        // The inner maps are built with STRONG keys and WEAK values.
        ConcurrentMap<String, Field> cachedFields = fieldCache.get(receiverClass);
        if (cachedFields == null) {
            fieldCache.putIfAbsent(receiverClass,
                    new ReferenceHashMap(16, ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK));
            cachedFields = fieldCache.get(receiverClass);
        }
        Field field = cachedFields.get(fieldName);
        try {
            // A recorded miss is never looked up again until clearCaches runs: it is reported,
            // traced, and the shared exception is thrown.
            if (field == NULL_FIELD) {
                reportError(AgentInternalError.REFLECTION_LOOKUP_MISS);
                if (logger.isTraceEnabled()) {
                    logger.trace(messages[14]
                            + fieldName + messages[15] + receiverClass.getName() + messages[11]);
                }
                throw notFoundFieldException;
            } else if (field != null) {
            } else {
                field = receiverClass.getField(fieldName);
                // Setting the flag once before caching means later reads through the cached Field
                // skip access checks.
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                // If another thread cached a Field first, its Field is used instead, so every
                // caller reads through one object.
                Field cached = cachedFields.putIfAbsent(fieldName, field);
                if (cached != null) {
                    field = cached;
                }
            }
            return field.get(receiver);
        } catch (NoSuchFieldException ex) {
            // Every failure records NULL_FIELD. That includes IllegalArgumentException, raised
            // when the receiver is not an instance of the declaring class; one such call therefore
            // marks the name missing for every later receiver of that class.
            cachedFields.putIfAbsent(fieldName, NULL_FIELD);
            throw new ReflectionException(messages[14]
                    + fieldName + messages[15] + receiverClass.getName() + messages[11], ex);
        } catch (IllegalAccessException ex) {
            cachedFields.putIfAbsent(fieldName, NULL_FIELD);
            throw new ReflectionException(messages[13]
                    + fieldName + messages[15] + receiverClass.getName() + "", ex);
        } catch (IllegalArgumentException ex) {
            // When both sides are known, the message names the class loaders of the declaring
            // class and of the receiver, which shows when two classes share a name but not a
            // loader.
            String classLoaders = "";
            if (field != null && receiver != null) {
                classLoaders = messages[12]
                        + field.getDeclaringClass().getClassLoader()
                        + messages[10] + receiver.getClass().getClassLoader();
            }
            cachedFields.putIfAbsent(fieldName, NULL_FIELD);
            throw new ReflectionException(messages[16]
                    + fieldName + messages[15] + receiverClass.getName() + messages[2] + classLoaders, ex);
        }
    }

    /**
     * Get the value of a field in a class hierarchy. If byInheritance is true,
     * superclasses are searched as well.
     *
     * @param receiverClass The receiver class in which to look for the field.
     * @param receiver The receiver of the reference.
     * @throws ReflectionException
     */
    public static Object getFieldInClass(Class receiverClass, Object receiver, String fieldName,
            boolean byInheritance) throws ReflectionException {
        // Same find-or-create step as in getFieldCachedOf, and the same per-class map, so entries
        // written there are visible here.
        ConcurrentMap<String, Field> cachedFields = fieldCache.get(receiverClass);
        if (cachedFields == null) {
            fieldCache.putIfAbsent(receiverClass,
                    new ReferenceHashMap(16, ConcurrentReferenceHashMap.ReferenceType.STRONG,
                    ConcurrentReferenceHashMap.ReferenceType.WEAK));
            cachedFields = fieldCache.get(receiverClass);
        }
        Field field = cachedFields.get(fieldName);
        // A cached NULL_FIELD skips the lookup entirely and goes straight to the report-and-throw
        // code at the end.
        if (field != NULL_FIELD) {
            try {
                if (field == null) {
                    field = findField(receiverClass, fieldName, byInheritance);
                    Field cached = cachedFields.putIfAbsent(fieldName, field);
                    if(cached != null) {
                        field = cached;
                    }                    
                }

                // A null receiver works only for static fields.
                return field.get(receiver);
            } catch (NoSuchFieldException ex) {
                // Both branches record the miss; they differ only in the suffix of the message.
                if (byInheritance) {
                    cachedFields.putIfAbsent(fieldName, NULL_FIELD);
                    throw new ReflectionException(messages[24] + fieldName + messages[15] + receiverClass.getName() + messages[78], ex);
                } else {
                    cachedFields.putIfAbsent(fieldName, NULL_FIELD);
                    throw new ReflectionException(messages[24] + fieldName + messages[15] + receiverClass.getName() + messages[11], ex);
                }
            } catch (IllegalAccessException ex) {
                cachedFields.putIfAbsent(fieldName, NULL_FIELD);
                throw new ReflectionException(messages[25] + fieldName + messages[15] + receiverClass.getName() + "", ex);
            } catch (IllegalArgumentException ex) {
                String classLoaders = "";
                if (field != null && receiver != null) {
                    classLoaders = messages[12]
                            + field.getDeclaringClass().getClassLoader()
                            + messages[10] + receiver.getClass().getClassLoader();
                }

                cachedFields.putIfAbsent(fieldName, NULL_FIELD);
                throw new ReflectionException(messages[16]
                        + fieldName + messages[15] + receiverClass.getName() + messages[2] + classLoaders, ex);
            }
        }
        reportError(AgentInternalError.REFLECTION_LOOKUP_MISS);
        if (logger.isTraceEnabled()) {
            logger.trace(messages[24]
                    + fieldName + messages[15] + receiverClass.getName() + messages[78]);
        }
        throw notFoundFieldException;
    }

    public static Field findField(Class receiverClass, String name, boolean byInheritance) throws NoSuchFieldException {
        // With byInheritance, the walk goes from receiverClass up through every superclass and the
        // first declared match wins, so a subclass field hides a superclass field of the same
        // name. Interface constants are never searched. A miss throws NoSuchFieldException with no
        // message. Without inheritance, only receiverClass is searched.
        Field field = null;
        if (byInheritance) {
            Class curClass = receiverClass;
            while (curClass != null) {
                try {
                    field = curClass.getDeclaredField(name);
                    // getDeclaredField never returns null; absence is signaled by the exception
                    // that the empty catch swallows before moving to the superclass.
                    if (field != null) {
                        break;
                    }
                } catch (NoSuchFieldException ex) {
                }
                curClass = curClass.getSuperclass();
                if (AgentFlags.flag351) {
                    break;
                }
            }

            if (field == null) {
                throw new NoSuchFieldException();
            } else {
                field.setAccessible(true);
            }
        } else {
            field = receiverClass.getDeclaredField(name);
            field.setAccessible(true);
        }
        return field;
    }

    public static Object getPathValue(Object instance, String path) throws ReflectionException {
        // Treats path as a single no-argument method name. Dots are not split here, unlike in
        // evaluatePath.
        return invokeMethodChecked(instance, path, NO_PARAM_TYPES, NO_ARGS);
    }

    public static Object getPathValues(Object instance, List<String> pathNames) throws ReflectionException {
        // Each name is called as a no-argument method on the previous result. A null result in the
        // middle makes the next call throw, since invokeMethodChecked rejects a null receiver. An
        // empty list returns null.
        Object value = null;
        try {
            for (String pathName : pathNames) {
                value = invokeMethodChecked(instance, pathName, NO_PARAM_TYPES, NO_ARGS);
                instance = value;
                if (AgentFlags.flag351) {
                    break;
                }
            }
        } catch (ReflectionException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ReflectionException(messages[77] + ex.toString(), ex);
        }
        return value;
    }

    public static Object getPathValueQuiet(Object receiver, String fieldNames) {
        return getPathValueSafe(receiver, fieldNames);
    }

    /**
     * Evaluate a path without logging errors; returns null on failure.
     */
    public static Object getPathValueSafe(Object receiver,
            String pathName) {
        // Calls getPathValueImpl with error logging off and no LoaderSettings; it returns null on
        // a ReflectionException or a null path. Debug logging of missing fields in resolvePath
        // still happens. Other exceptions, such as NumberFormatException from parseParams, are not
        // caught here.
        Object returnValue = null;
        try {
            returnValue = getPathValueImpl(receiver, pathName, null, false);
        } catch (ReflectionException ex) {
        }
        return returnValue;
    }

    private static Object resolvePath(Object root, String name, boolean logErrors, LoaderSettings lsettings) {
        if (root != null && name != null) {
            Object returnValue = null;
            // Resolves one segment to a Field or Method of root's runtime class, not to a value.
            // The order is: cache; then a method call when the segment contains '(' after its
            // first character; otherwise a field found with inheritance, falling back to a
            // no-argument method of that name. For example, "size" on an ArrayList resolves to its
            // private size field, not to size().
            ReferenceHashMap<String, Object> cache = objectCache.get(root.getClass());

            if (cache != null) {
                returnValue = cache.get(name);
                // Cached members are returned as they are; getPathArrayImpl reads or invokes them.
                if (returnValue != null && returnValue != NOT_FOUND_MARKER) {

                    return returnValue;
                } else if (returnValue != null && returnValue == NOT_FOUND_MARKER) {
                    // A cached miss returns null at once, but still marks lsettings disabled and
                    // stores a message naming the segment.
                    if (lsettings != null) {
                        lsettings.setEnabled(false);
                        lsettings.setName(messages[37] + name + "");
                    }

                    return null;
                }
            }

            // index must be greater than zero, so a segment that starts with '(' is handled as a
            // plain field or method name.
            int index = name.indexOf('(');
            if (index > 0) {
                String methodName = name.substring(0, index);
                Class[] paramTypes = getParamTypes(name, index);
                // When no parameters were parsed, for example for "name()", null parameter types
                // are passed, and getMethod treats null as an empty parameter list.
                if (paramTypes.length > 0) {
                    try {
                        returnValue = findAndInvoke(methodName, root, paramTypes);
                    } catch (ReflectionException ex) {
                        if (lsettings != null) {
                            lsettings.setEnabled(false);
                            lsettings.setName(messages[38]);
                        }

                        if (logErrors) {

                            logger.error(messages[47] + methodName + messages[48] + StringConfigParser.describeTypes(paramTypes) + messages[49] + root.getClass().getName() + messages[40], ex);
                        }
                    }
                } else {
                    try {
                        returnValue = findAndInvoke(methodName, root, null);
                    } catch (ReflectionException ex) {
                        if (lsettings != null) {
                            lsettings.setEnabled(false);
                            lsettings.setName(messages[38]);
                        }

                        if (logErrors) {

                            logger.error(messages[47] + methodName + messages[46] + root.getClass().getName() + messages[40], ex);
                        }
                    }
                }
            } else {
                try {
                    // Fields take priority over methods of the same name, and private or inherited
                    // fields are found too.
                    returnValue = findField(root.getClass(), name, true);
                } catch (NoSuchFieldException ex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[36] + name + messages[43] + root.getClass().getName() + messages[41], ex);
                    }
                    //if a field does not exist, then we are going to try a method.
                    try {
                        returnValue = findAndInvoke(name, root, null);
                    } catch (ReflectionException ex1) {
                        if (lsettings != null) {
                            lsettings.setEnabled(false);
                            lsettings.setName(messages[39] + name + messages[45] + root.getClass().getName() + messages[40]);
                        }

                        if (logErrors) {
                            logger.error(messages[39] + name + messages[45] + root.getClass().getName() + messages[40], ex);
                        }
                    }
                } catch (Throwable ex) {
                    // Errors other than a missing field, such as a SecurityException or a linkage
                    // error, leave returnValue null, so the segment is cached as not found.
                    if (lsettings != null) {
                        lsettings.setEnabled(false);
                        lsettings.setName(messages[39] + name + messages[43] + root.getClass().getName() + messages[41]);
                    }

                    if (logErrors) {
                        logger.error(messages[39] + name + messages[43] + root.getClass().getName() + messages[41], ex);
                    }
                }
            }
            // The marker lets a miss be stored and told apart from a segment that has never been
            // resolved.
            if (returnValue == null) {
                returnValue = NOT_FOUND_MARKER;
            }
            if (cache == null) {

                // Built with STRONG keys and WEAK values, so a cached member can be collected and
                // the segment resolved again later.
                cache = new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.STRONG,
                        ConcurrentReferenceHashMap.ReferenceType.WEAK);
                // putIfAbsent makes racing threads use one per-class map; any entry written into
                // the map that lost the race is discarded.
                ReferenceHashMap<String, Object> ret = objectCache.putIfAbsent(root.getClass(), cache);
                if(ret != null) {
                    cache = ret;
                }
            }
            cache.put(name, returnValue);

            // The marker never leaves this method; callers see null.
            return returnValue != NOT_FOUND_MARKER ? returnValue : null;
        } else {
            if (lsettings != null) {
                lsettings.setEnabled(false);
                // Reached when root or name is null; the message includes root's string form.
                lsettings.setName(
                        messages[35] + root + messages[44] + messages[42] + name + "");
            }

            return null;
        }
    }

    public static Method findAndInvoke(String methodName,
            Object receiver, Class[] paramTypes)
            throws ReflectionException {
        // Returns the Method without invoking it. It first tries public methods, including
        // inherited ones and superclass-widened signatures (findMethodPrivate), then methods
        // declared on the runtime class (findMethodByName). Private methods of superclasses are
        // never found.
        try {
            return findMethodPrivate(methodName, receiver, paramTypes);
        } catch (ReflectionException ex) {
            return findMethodByName(methodName, receiver, paramTypes);
        }
    }

    /**
     * Segments are split at this character except inside parentheses, so a.b(x.y).c becomes a,
     * b(x.y) and c.
     */
    private static final char PATH_SEPARATOR = '.';

    public static Class[] getParamTypes(String name, int index) {
        // Cached by the segment's full text; on a miss parseParams fills both the type and value
        // caches. index must be the position of the '(' in name.
        Class[] paramTypes = paramTypeCache.get(name);
        if (paramTypes == null) {
            parseParams(name, index);
            paramTypes = paramTypeCache.get(name);
        }
        return paramTypes;
    }

    public static Object[] getParamValues(String name, int index) {
        Object[] paramValues = paramValueCache.get(name);
        if (paramValues == null) {
            parseParams(name, index);
            paramValues = paramValueCache.get(name);
        }
        return paramValues;
    }

    private static void parseParams(String name, int index) {
        // Parses the comma-separated elements after the '(' at index up to ')'. Each element may
        // be written as type/value. The type text is lowercased and trimmed and compared with
        // table entries to pick a primitive, wrapper, Object or String type and to convert the
        // value; when no entry matches, the text up to the value's end is passed as a String. A
        // numeric value that fails to parse throws NumberFormatException, and neither cache is
        // written, so every later call parses and throws again.
        List<Class> paramTypes = new ArrayList();
        List<Object> params = new ArrayList();

        char[] chars = name.toCharArray();
        int len = chars.length;
        char ch = 0;
        int valueStart = 0, valueEnd = 0, typeEnd = 0;
        StringBuilder typeAndValue = null;

        for (int k = index + 1; k < len; ) {
            typeAndValue = new StringBuilder();
            typeEnd = valueStart = valueEnd = 0;
            ch = 0;
            // Commas and ')' end an element. An escaped comma, written with a backslash, is
            // consumed inside the loop body, so it stays in the value instead of ending the
            // element.
            while (k < len
                    && ((ch = chars[k++]) != ',')
                    && ((ch != ')') || AgentFlags.flag351)) {

                //Skip leading space, but include spaces inside elements.
                if (Character.isWhitespace(ch)) {
                    // Leading whitespace is dropped. Inner whitespace is kept, but it does not
                    // move valueEnd, so trailing spaces are cut off: "a b " gives the value "a b".
                    if (typeAndValue.length() <= 0) {
                        continue;
                    }
                    typeAndValue.append(ch);
                    if (!AgentFlags.flag351) {
                        continue;
                    }
                }
                // A '/' separates the type name from the value.
                if (ch == '/' && valueStart == 0) {
                    // Only the first '/' splits type from value, because valueStart is nonzero
                    // afterwards. Spaces right after it are skipped, so in "x/ 5" the type is x
                    // and the value is 5.
                    typeEnd = typeAndValue.length();
                    typeAndValue.append(ch);
                    while (k < len
                            && Character.isWhitespace(chars[k])) {
                        typeAndValue.append(chars[k++]);
                        if (AgentFlags.flag351) {
                            break;
                        }
                    }
                    valueStart = typeAndValue.length();
                    valueEnd = valueStart;
                    if (!AgentFlags.flag351) {
                        continue;
                    }
                }
                // A backslash escape maps t, b, n, r and f to control characters; any other
                // escaped character, such as a comma or ')', is kept literally.
                if (ch == '\\' && k < len) {
                    ch = chars[k++];
                    switch (ch) {
                        case 't':
                            ch = '\t';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        default:
                    }
                }

                typeAndValue.append(ch);
                valueEnd = typeAndValue.length();
                if (AgentFlags.flag351) {
                    break;
                }
            }
            // Empty parentheses, as in "m()" or "m( )", end parsing with no elements, so both
            // caches receive empty arrays.
            if (valueEnd == 0 && ch != ',' && paramTypes.isEmpty() && !AgentFlags.flag351) {
                //encountered empty parens?
                break;
            }
            String allVal = typeAndValue.toString();
            String typeName = allVal.substring(0, typeEnd).toLowerCase().trim();
            String value = allVal.substring(valueStart, valueEnd);

            Object param;
            Class paramType;
            if (typeName.equals(messages[18])) {
                paramType = Float.TYPE;
                param = Float.parseFloat(value);
            } else if (typeName.equals(messages[21])) {
                paramType = Boolean.class;
                param = Boolean.parseBoolean(value);
            } else if (typeName.equals(messages[19])) {
                paramType = Boolean.TYPE;
                param = Boolean.parseBoolean(value);
            } else if (typeName.equals(messages[20])) {
                paramType = Integer.TYPE;
                param = Integer.parseInt(value);
            } else if (typeName.equals(messages[23])) {
                paramType = Long.TYPE;
                param = Long.parseLong(value);
            } else if (typeName.equals(messages[17])) {
                paramType = Object.class;
                param = value;
            } else if (typeName.equals(messages[22])) {
                paramType = String.class;
                param = value;
                if (AgentFlags.flag351) {
                    paramType = String.class;
                    param = allVal.substring(0, valueEnd);
                }
            } else {
                // without a known type the whole text is passed as a String
                paramType = String.class;
                param = allVal.substring(0, valueEnd);
            }
            paramTypes.add(paramType);
            params.add(param);
            if (AgentFlags.flag351) {
                break;
            }
        }

        // Types are written before values under the same key; getParamTypes and getParamValues
        // each read their own map afterwards.
        paramTypeCache.put(name, paramTypes.toArray(new Class[paramTypes.size()]));
        paramValueCache.put(name, params.toArray(new Object[params.size()]));
    }

    private static String[] splitPath(String name) {
        // A backslash makes the next character ineligible as a separator, but both stay in the
        // segment text: a\.b remains one segment, backslash included. Parentheses do not nest:
        // after the first ')' a dot splits again, so a(b(c).d) splits at its last dot. Segments
        // are trimmed, and an empty path yields one empty segment.
        ArrayList<String> al = new ArrayList();
        boolean escape = false;
        boolean paren = false;
        int barr = 0;
        int k = 0;
        for (int i = 0; i < name.length(); i++) {
            if (escape) {
                escape = false;
                if (!AgentFlags.flag351) {
                    continue;
                }
            }
            if (name.charAt(i) == '(') {
                paren = true;
            }
            if (name.charAt(i) == ')') {
                paren = false;
                if (!AgentFlags.flag351) {
                    continue;
                }
            }
            if (name.charAt(i) == '\\') {
                escape = true;
                if (!AgentFlags.flag351) {
                    continue;
                }
            }
            if (!paren && PATH_SEPARATOR == name.charAt(i)) {
                al.add(name.substring(k, i).trim());
                barr++;
                k = i + 1;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        al.add(name.substring(k, name.length()).trim());
        return al.toArray(new String[al.size()]);
    }

    public static Object evaluatePath(Object receiver, String fieldNames) throws ReflectionException {
        // Logs resolution errors and uses no LoaderSettings.
        return getPathValueWithReporter(receiver, fieldNames, (LoaderSettings) null);
    }

    public static Object getPathValueWithReporter(
            Object receiver, String fieldNames, LoaderSettings lsettings) throws ReflectionException {
        return getPathValueImpl(receiver, fieldNames, lsettings, true);
    }

    private static Object getPathValueImpl(
            Object receiver, String fieldNames, LoaderSettings lsettings, boolean logErrors)
            throws ReflectionException {
        // A null path returns null without touching pathCache.
        if (fieldNames == null) {
            return null;
        }

        // The get followed by put is not atomic; two threads may both split the same path, and the
        // second put stores an equal array.
        String[] items = pathCache.get(fieldNames);
        if (items == null) {
            items = splitPath(fieldNames);
            pathCache.put(fieldNames, items);
        }

        return getPathArrayImpl(receiver, items, lsettings, logErrors);
    }

    private static Object elementAt(Object[] array, int index) {
        Object elem = null;
        // An out-of-range index gives null instead of an exception.
        if ((index >= 0) && (index < array.length)) {
            elem = array[index];
        }
        return elem;
    }

    @Deprecated
    public static Object getPathArray(Object receiver, String[] items) throws ReflectionException {
        // Takes segments that were already split and logs errors.
        return getPathArrayWithReporter(receiver, items, null);
    }

    @Deprecated
    public static Object getPathArrayWithReporter(
            Object receiver, String[] items, LoaderSettings lsettings) throws ReflectionException {
        // Same as getPathArray, but failures are also recorded in lsettings.
        return getPathArrayImpl(receiver, items, lsettings, true);
    }

    private static Object getPathArrayImpl(
            Object receiver, String[] items, LoaderSettings lsettings, boolean logErrors) throws ReflectionException {

        // Walks the segments left to right, and each step's result becomes the next receiver. A
        // null receiver at any step returns null. The segment messages[117] yields the receiver
        // itself, and messages[118] on an array yields its length.
        if (logger.isTraceEnabled()) {
            logger.trace(messages[119] + Arrays.toString(items) + "");
        }

        Object returnValue = null;

        for (String item : items) {

            if (receiver == null) {
                if (lsettings != null) {
                    lsettings.setEnabled(false);
                    lsettings.setName(messages[120]);
                }
                return null;
            }

            if (item.equals(messages[117])) {
                returnValue = receiver;
            } else if (item.equals(messages[118]) && receiver.getClass().isArray()) {
                returnValue = Array.getLength(receiver);
            } else if (item.startsWith("") && item.endsWith("")
                    && receiver.getClass().isArray()) {
                // For array receivers, the text between the segment's first and last characters is
                // split into indexes. One index returns that element, boxed for primitive arrays.
                // Several indexes return the elements' string forms joined together, so elements
                // "a" and "b" give "ab". A non-numeric index throws NumberFormatException, which
                // is not caught here.
                String[] indexes = item.substring(1, item.length() - 1).split("");
                try {
                    if (indexes.length == 1) {
                        returnValue = ReflectionUtil.arrayElementAt(receiver,
                                Integer.parseInt(indexes[0].trim()));
                    } else {
                        StringBuilder accum = new StringBuilder();
                        for (int i = 0; i < indexes.length; i++) {
                            accum.append(
                                    String.valueOf(
                                    ReflectionUtil.arrayElementAt(receiver,
                                    Integer.parseInt(indexes[i].trim()))));
                            if (AgentFlags.flag351) {
                                break;
                            }
                        }
                        returnValue = accum.toString();
                    }
                } catch (ClassCastException ex) {
                    if (lsettings != null) {
                        lsettings.setEnabled(false);
                        lsettings.setName(
                                messages[121] + receiver.getClass() + "");
                    }
                    return null;
                }
            } else {
                // lsettings is written only while it is still enabled, so a more specific message
                // stored by resolvePath is not overwritten.
                returnValue = resolvePath(receiver, item, logErrors, lsettings);
                if (returnValue == null) {
                    if (lsettings != null && lsettings.isEnabled()) {
                        lsettings.setEnabled(false);
                        lsettings.setName(messages[116]);
                    }
                    return null;
                }
                try {
                    // The parsed values come from the same parse of the segment as the parameter
                    // types resolvePath used, so their count matches the method's signature. A
                    // Field is read from the current receiver. Members are cached per class, so
                    // later receivers of the same class reuse them.
                    if (returnValue instanceof Method) {
                        int paramStart = item.indexOf('(');

                        if (paramStart > 0) {
                            Object[] paramValues = getParamValues(item, paramStart);
                            if (paramValues.length > 0) {
                                returnValue = ((Method) returnValue).invoke(receiver, paramValues);
                            } else {
                                returnValue = ((Method) returnValue).invoke(receiver);
                            }
                        } else {
                            returnValue = ((Method) returnValue).invoke(receiver);
                        }
                    } else if (returnValue instanceof Field) {
                        returnValue = ((Field) returnValue).get(receiver);
                    }
                } catch (IllegalAccessException ex) {
                    if (lsettings != null) {
                        lsettings.setEnabled(false);
                        lsettings.setName(messages[115]);
                    }
                    return null;
                } catch (InvocationTargetException ex) {
                    if (lsettings != null) {
                        lsettings.setEnabled(false);
                        lsettings.setName(messages[114]);
                    }
                    return null;
                }
            }

            // The last segment's value is returned as the result of the whole path.
            receiver = returnValue;

            if (AgentFlags.flag351) {
                break;
            }
        }
        return returnValue;
    }

    private static Object arrayElementAt(Object array, int index) throws ClassCastException {
        Object returnValue = null;

        // The test is true for any reference component type, nested arrays included, and false for
        // primitive ones. Primitive elements are boxed, and an out-of-range index gives null: for
        // an int array {7, 8}, index 1 gives Integer 8 and index 2 gives null.
        if (Object.class.isAssignableFrom(array.getClass().getComponentType())) {
            returnValue = ReflectionUtil.elementAt((Object[]) array, index);
        } else {
            // primitive arrays: box the element
            if (array instanceof int[]) {
                int[] collection = (int[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Integer(collection[index]) : null;
            } else if (array instanceof byte[]) {
                byte[] collection = (byte[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Byte(collection[index]) : null;
            } else if (array instanceof short[]) {
                short[] collection = (short[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Short(collection[index]) : null;
            } else if (array instanceof long[]) {
                long[] collection = (long[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Long(collection[index]) : null;
            } else if (array instanceof float[]) {
                float[] collection = (float[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Float(collection[index]) : null;
            } else if (array instanceof double[]) {
                double[] collection = (double[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Double(collection[index]) : null;
            } else if (array instanceof char[]) {
                char[] collection = (char[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Character(collection[index]) : null;
            } else if (array instanceof boolean[]) {
                boolean[] collection = (boolean[]) array;
                returnValue = (index >= 0)
                        && (index < collection.length)
                        ? new Boolean(collection[index]) : null;
            }
        }

        return returnValue;
    }

    public static Object invokePathArray(Object receiver, String[] methodPath) throws ReflectionException {
        try {
            Object returnValue = null;
            for (String element : methodPath) {
                // An element such as get(2) calls get with an Integer argument under the
                // intParamTypes signature; name() and plain names call no-argument methods. A
                // non-numeric argument, or a missing ')', throws inside the loop and is wrapped by
                // the Throwable catch.
                int index = element.indexOf('(');
                if (index > 0) {
                    String methodName = element.substring(0, index);
                    int endIndex = element.indexOf(')');
                    String indexValue = element.substring(index + 1, endIndex);
                    if (indexValue.length() > 0) {
                        Integer argument = new Integer(indexValue);
                        returnValue = invokeMethodChecked(receiver, methodName, intParamTypes, new Object[]{argument});
                        if (AgentFlags.flag351) {
                            returnValue = invokeMethodChecked(receiver, methodName, NO_PARAM_TYPES, NO_ARGS);
                        }
                    } else {
                        returnValue = invokeMethodChecked(receiver, methodName, NO_PARAM_TYPES, NO_ARGS);
                    }
                    if (AgentFlags.flag351) {
                        returnValue = invokeMethodChecked(receiver, element, NO_PARAM_TYPES, NO_ARGS);
                    }
                } else {
                    returnValue = invokeMethodChecked(receiver, element, NO_PARAM_TYPES, NO_ARGS);
                }
                receiver = returnValue;
                if (AgentFlags.flag351) {
                    break;
                }
            }
            return returnValue;
        } catch (ReflectionException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ReflectionException(messages[77] + ex.toString(), ex);
        }
    }

    /**
     * Load the named class without initializing it and create an instance of
     * it; returns null on any failure.
     *
     * @param name The name of the class, loadable using {@see
     * Class#forName(String)}.
     * @param classLoader The ClassLoader in which name the class is to be
     * loaded.
     *
     */
    public static Object getFieldsValue(String name, ClassLoader classLoader) {
        // Despite its name, this returns a new instance. A null loader returns null at once.
        // Loading with initialize false does not stop newInstance from initializing the class.
        // Every Throwable, errors included, is logged at debug level and turned into null.
        if (classLoader == null) {
            return null;
        }

        try {
            Class clazzValues = Class.forName(name, false, classLoader);

            return ReflectionUtil.newInstanceOf(clazzValues);
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[90] + name, t);
            }
            return null;
        }
    }

    /**
     * Creates an instance with the class's no-argument constructor.
     */
    public static <T> T newInstanceOf(Class<T> clazz) throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor. Class.newInstance passes on checked
        // exceptions thrown by that constructor even though they are not declared.
        return clazz.newInstance();

    }

    /**
     * Creates an instance with the declared constructor taking the given
     * parameter types, wrapping failures in a ReflectionException.
     */
    public static <T> T newInstanceWithArgs(Class<T> clazz, Class[] params, Object... args) throws ReflectionException {
        try {
            // getDeclaredConstructor finds non-public constructors too, but without setAccessible
            // a private one fails with IllegalAccessException. An exception thrown by the
            // constructor stays wrapped in InvocationTargetException inside the
            // ReflectionException, and mismatched arguments cause IllegalArgumentException, which
            // is not caught here.
            Constructor<T> cons = clazz.getDeclaredConstructor(params);
            return cons.newInstance(args);
        } catch (InstantiationException ex) {
            throw new ReflectionException(ex);
        } catch (IllegalAccessException ex) {
            throw new ReflectionException(ex);
        } catch (InvocationTargetException ex) {
            throw new ReflectionException(ex);
        } catch (NoSuchMethodException ex) {
            throw new ReflectionException(ex);
        }

    }

    /**
     * Return an object as result of a call to a named and parameterized method.
     */
    public static Object invokeMethod(Object obj, String name, Class paramTypes[], Object paramArgs[]) throws ReflectionException {
        Object objRC = null;
        // A null obj returns null without error. The lookup is not cached here, and any failure
        // from invoke is wrapped as it is, with InvocationTargetException left as the cause.
        if (obj != null) {
            Method method = findAndInvoke(name, obj, paramTypes);
            if (method == NULL_METHOD) {
                throw notFoundMethodException;
            }
            try {
                objRC = method.invoke(obj, paramArgs);
            } catch (Throwable t) {
                throw new ReflectionException(
                        messages[76] + name + messages[75] + obj.getClass().getName(), t);
            }
        }

        return objRC;
    }

    /**
     * Return the result of a method without parameters declared by the given
     * class; a null receiver calls a static method.
     */
    public static Object invokeMethod(Class clazz, Object receiver, String name) throws ReflectionException {
        try {
            // Only a no-argument method declared on clazz itself is found; setAccessible lets
            // private methods be called, and a null receiver works for static methods.
            Method method = clazz.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(receiver);
        } catch (Throwable t) {
            throw new ReflectionException(messages[76] + name + messages[75] + clazz.getName(), t);
        }
    }

    /**
     * Invoke a no-argument method and log failures that are not quiet to the
     * given logger.
     */
    public static <T> T invokeQuietly(Logger logger, Object receiver,
            String methodNames) {
        Object value = null;
        // Returns null on any ReflectionException and logs only those that are not quiet; the cast
        // to T is unchecked.
        try {
            value = invokeNoArgs(receiver, methodNames);
        } catch (ReflectionException ex) {
            if (!ex.isQuiet()) {
                logger.error(String.format(messages[7], methodNames), ex);
            }
        }
        return (T) value;
    }

    /**
     * Return an object as result of a call to a named and parameterized method.
     */
    public static Object invokeMethodChecked(Object obj, String name, Class paramTypes[], Object paramArgs[]) throws ReflectionException {
        // Resolves the method on obj's runtime class with inheritance, through methodCache.
        if (obj == null) {
            throw new ReflectionException(messages[9]);
        }
        return invokeMethodOn(obj.getClass(), obj, name, paramTypes, paramArgs);
    }

    /**
     * Return an object as result of a call to a named method with no parameters
     */
    public static Object invokeNoArgs(Object obj, String name) throws ReflectionException {
        return invokeMethodChecked(obj, name, NO_PARAM_TYPES, NO_ARGS);
    }

    /**
     * Return an object as result of a call to a named and parameterized method.
     * Public methods, including inherited ones, are looked up first; declared
     * methods of the class are the fallback.
     */
    public static Object invokeMethodOn(Class receiverClass, Object obj, String name,
            Class paramTypes[], Object paramArgs[]) throws ReflectionException {
        // byInheritance true: public methods, including inherited ones, are tried first, then
        // methods declared on receiverClass.
        return invokeMethodOnImpl(receiverClass, obj, name, paramTypes, paramArgs, true);
    }

    /**
     * Return an object as result of a call to a method declared in the given
     * class.
     */
    public static Object invokeMethodOnStrict(Class receiverClass, Object obj, String name,
            Class paramTypes[], Object paramArgs[]) throws ReflectionException {
        // byInheritance false: only methods declared on receiverClass, of any visibility.
        return invokeMethodOnImpl(receiverClass, obj, name, paramTypes, paramArgs, false);
    }

    private static Object invokeMethodOnImpl(Class receiverClass, Object obj, String name,
            Class paramTypes[], Object paramArgs[], boolean byInheritance) throws ReflectionException {
        // The cache key uses parameter type names, not Class objects, and paramTypes must not be
        // null: copyParamNames reads its length, and the resulting NullPointerException is wrapped
        // by the outer catch.
        if (obj == null) {
            throw new ReflectionException(messages[29]);
        }

        try {
            Object objRC = null;

            Map map = methodCache.get(receiverClass);
            if (map == null) {
                // Find-or-create the per-class method map; it is built with STRONG keys and WEAK
                // values.
                methodCache.putIfAbsent(receiverClass,
                        new ReferenceHashMap(ConcurrentReferenceHashMap.ReferenceType.STRONG,
                        ConcurrentReferenceHashMap.ReferenceType.WEAK));
                map = methodCache.get(receiverClass);
            }
            Method method = (Method) map.get(new MethodKey(name, copyParamNames(paramTypes)));
            // A recorded miss is reported and the shared exception is thrown without another
            // lookup.
            if (method == NULL_METHOD) {
                reportError(AgentInternalError.REFLECTION_LOOKUP_MISS);
                if (logger.isTraceEnabled()) {
                    logger.trace(messages[32] + name + messages[15] + receiverClass.getName() + messages[27] + messages[28] + paramTypes.length + messages[31]);
                }
                throw notFoundMethodException;
            }
            if (method == null) {
                try {
                    if (byInheritance) {
                        try {
                            method = receiverClass.getMethod(name, paramTypes);
                        } catch (NoSuchMethodException ex) {
                            try {
                                method = receiverClass.getDeclaredMethod(name, paramTypes);
                            } catch (NoSuchMethodException ex1) {
                                // This ReflectionException passes through the Throwable catch
                                // below, which records the miss again and rethrows it unchanged.
                                map.put(new MethodKey(name, copyParamNames(paramTypes)), NULL_METHOD);
                                throw new ReflectionException(
                                        messages[32] + name + messages[15] + receiverClass.getName() + messages[27] + messages[28] + paramTypes.length + messages[31], ex1);
                            }
                        }
                    } else {

                        // Declared methods only, whatever their visibility.
                        method = receiverClass.getDeclaredMethod(name, paramTypes);
                    }
                    // Access is granted once before caching, so later invocations through the
                    // cached Method skip the check; a failure here is recorded as a miss.
                    method.setAccessible(true);

                    map.put(new MethodKey(name, copyParamNames(paramTypes)), method);
                } catch (NoSuchMethodException ex) {
                    map.put(new MethodKey(name, copyParamNames(paramTypes)), NULL_METHOD);
                    throw new ReflectionException(
                            messages[32] + name + messages[15] + receiverClass.getName() + messages[27] + messages[28] + paramTypes.length + messages[31],
                            ex);
                } catch (Throwable t) {
                    map.put(new MethodKey(name, copyParamNames(paramTypes)), NULL_METHOD);
                    if (t instanceof ReflectionException) {
                        throw (ReflectionException) t;
                    }
                    throw new ReflectionException(
                            messages[30] + name + messages[15] + receiverClass.getName() + "",
                            t);
                }
            }
            try {
                // An exception thrown by the invoked method is unwrapped and becomes the cause,
                // and the Method stays cached because it exists. IllegalAccessException and
                // IllegalArgumentException record a miss instead; the latter includes a receiver
                // or arguments from a class loader other than the declaring class's, and its
                // message names both loaders.
                objRC = method.invoke(obj, paramArgs);
            } catch (java.lang.reflect.InvocationTargetException wrapper) {
                Throwable target = wrapper.getTargetException();
                ReflectionException rethrow = new ReflectionException(
                        messages[26] + name + messages[15] + receiverClass.getName() + messages[2], target);
                throw rethrow;
            } catch (IllegalAccessException ex) {
                map.put(new MethodKey(name, copyParamNames(paramTypes)), NULL_METHOD);
                throw new ReflectionException(
                        messages[30] + name + messages[15] + receiverClass.getName() + "",
                        ex);
            } catch (IllegalArgumentException ex) {
                String classLoaders = "";
                if (method != null && obj != null) {
                    classLoaders = messages[12]
                            + method.getDeclaringClass().getClassLoader()
                            + messages[10] + obj.getClass().getClassLoader();
                }
                map.put(new MethodKey(name, copyParamNames(paramTypes)), NULL_METHOD);
                throw new ReflectionException(
                        messages[16]
                        + name + messages[15] + receiverClass.getName() + messages[2] + classLoaders, ex);
            }
            return objRC;
        } catch (Throwable t) {
            // ReflectionExceptions pass through unchanged; any other throwable is wrapped with the
            // method and class names.
            if (t instanceof ReflectionException) {
                throw (ReflectionException) t;
            }
            throw new ReflectionException(
                    messages[26] + name + messages[15] + receiverClass.getName() + messages[2],
                    t);
        }
    }

    static Method findCachedMethod(Object receiver, String name, Class[] paramTypes) {
        // Read-only probe: returns NULL_METHOD for a recorded miss, or null when the method was
        // never looked up or the class has no map yet.
        Map map = methodCache.get(receiver.getClass());
        if (map != null) {
            return (Method) map.get(new MethodKey(name, copyParamNames(paramTypes)));
        }
        return null;
    }

    private static List<String> copyParamNames(Class[] paramTypes) {
        // Zero parameters share one empty list. Names come from Class.getName, for example int or
        // [Ljava.lang.String; for a String array.
        if (paramTypes.length == 0) {
            return Collections.emptyList();
        }

        List<String> paramNames = new ArrayList(paramTypes.length);
        for (Class clazz : paramTypes) {
            paramNames.add(clazz.getName());
            if (AgentFlags.flag351) {
                break;
            }
        }
        return paramNames;
    }

    public static Class[] classesOf(Object[] params) {
        // Uses runtime classes, so a boxed value yields Integer.class and never int.class, and
        // getMethod will not match that to an int parameter. A null element throws
        // NullPointerException.
        Class[] paramTypes = new Class[params.length];
        int i = 0;
        for (Object param : params) {
            paramTypes[i++] = param.getClass();
            if (AgentFlags.flag351) {
                break;
            }
        }
        return paramTypes;
    }

    /**
     * Collect the names of the methods declared by the named interface of the
     * class.
     */
    public static Set<String> declaredMethodNames(Class subj, String contextClassName) {
        // Only interfaces that subj declares directly are compared, by exact name; methods come
        // from that interface alone, not its superinterfaces. Overloads collapse to one name in
        // the set.
        Set<String> methodNames = new HashSet<String>();
        Class[] interfaces = subj.getInterfaces();
        for (Class ctxClass : interfaces) {
            if (contextClassName.equals(ctxClass.getName())) {
                Method[] methods = ctxClass.getDeclaredMethods();
                for (Method method : methods) {
                    methodNames.add(method.getName());
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return methodNames;
    }

    public static Method findMethodByName(String methodName, Object receiver, Class... paramTest) throws ReflectionException {
        // Searches the declared methods of the receiver's own class, reloaded by name through the
        // receiver's class loader.
        return findMethodInClass(receiver.getClass().getName(), methodName, receiver, paramTest);
    }

    public static Method findMethodInClass(String className, String methodName, Object receiver, Class... paramTest) throws ReflectionException {
        // Loads className through the receiver's loader, running static initializers, and looks
        // only at methods declared on that class. When parameter types are given and the exact
        // signature is missing, superclass-widened signatures are tried with getDeclaredMethod.
        if (receiver == null) {
            throw new ReflectionException(messages[81]);
        }
        Class clazz = null;
        try {
            clazz = Class.forName(className, true, receiver.getClass().getClassLoader());
            Method method = clazz.getDeclaredMethod(methodName, paramTest);
            method.setAccessible(true);
            return method;
        } catch (ClassNotFoundException ex) {
            throw new ReflectionException(messages[82]
                    + className + messages[84]
                    + receiver.getClass().getClassLoader() + messages[80], ex);
        } catch (NoSuchMethodException nsme) {
            // if paramTest is provided, also try signatures in which parameter
            // types are replaced by their superclasses
            if (paramTest != null && paramTest.length > 0) {
                try {
                    // An exception during the widened search is logged and then dropped; the
                    // original NoSuchMethodException is the cause reported below.
                    Method m = findMethodWithSignatures(clazz, methodName, true, paramTest);
                    if (m != null) {
                        return m;
                    }
                } catch (Exception ex) {
                    logger.error(String.format(messages[79], ex), ex);
                }
            }
            throw new ReflectionException(messages[47]
                    + methodName + messages[83]
                    + StringConfigParser.describeTypes(paramTest) + messages[49] + className + messages[80], nsme);
        }
    }

    private static Method findMethodPrivate(
            String methodName, Object receiver, Class... paramTypes)
            throws ReflectionException {
        Class clazz = null;
        String targetType = receiver.getClass().getName();
        if (receiver == null) {
            throw new ReflectionException(messages[81]);
        }
        try {
            clazz = receiver.getClass();
            // getMethod finds public methods, including inherited ones. Null paramTypes count as
            // no parameters, and then no widened search is tried.
            Method method = clazz.getMethod(
                    methodName, paramTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException nsme) {
            // if paramTypes is provided, also try signatures in which parameter
            // types are replaced by their superclasses
            if (paramTypes != null && paramTypes.length > 0) {
                try {
                    Method m = findMethodWithSignatures(clazz,
                            methodName, false, paramTypes);
                    if (m != null) {
                        return m;
                    }
                } catch (Exception ex) {
                    logger.error(String.format(messages[94], ex), ex);
                }
            }
            throw new ReflectionException(messages[93] + methodName + messages[43] + targetType + "", nsme);
        } catch (Throwable ex) {
            throw new ReflectionException(messages[92] + methodName + messages[43] + targetType + "", ex);
        }
    }

    private static void collectSupertypeSignatures(
            int position, Class<?>[] signature, Set<MethodSignature> signatures) {
        // Builds parameter lists in which types are replaced by their superclasses, one position
        // at a time, depth-first. Each widening at a position also varies the later positions.
        // Interfaces and primitive types have no superclass, so they are never widened. A single
        // ArrayList parameter yields AbstractList, AbstractCollection and Object. The set's size
        // stops the search at MAX_DEPTH.
        Class<?>[] clonedSignature = copyClasses(signature);
        // the number of signatures is limited to MAX_DEPTH
        while (clonedSignature[position].getSuperclass() != null
                && signatures.size() < MAX_DEPTH) {
            clonedSignature[position] =
                    clonedSignature[position].getSuperclass();
            signatures.add(new MethodSignature(clonedSignature));
            if (position < signature.length - 1) {
                collectSupertypeSignatures(
                        position + 1, clonedSignature, signatures);
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        if (position < signature.length - 1 && signatures.size() < MAX_DEPTH) {
            // Also varies the later positions while this position keeps its original type, so
            // widening the second parameter alone is tried too.
            collectSupertypeSignatures(position + 1, signature, signatures);
        }
    }

    private static Class<?>[] copyClasses(Class<?>[] signature) {
        // Shallow copy, so the caller's array is never changed when positions are widened.
        Class<?>[] clonedSignature = new Class[signature.length];
        System.arraycopy(
                signature,
                0,
                clonedSignature,
                0,
                clonedSignature.length);
        return clonedSignature;
    }

    @SuppressWarnings({"unchecked"})
    private static Method findMethodWithSignatures(Class<?> clazz, String methodName, boolean doClass, Class... paramTest)
            throws Exception {
        // doClass picks getDeclaredMethod (this class only, any visibility) over getMethod
        // (public, inherited too). The first signature that resolves wins; since the set is a
        // HashSet, the order is unspecified and the closest widening is not guaranteed. Returns
        // null when none resolves.
        Method method = null;
        Set<MethodSignature> signatures = new HashSet<MethodSignature>();
        collectSupertypeSignatures(0, paramTest, signatures);
        for (MethodSignature signature : signatures) {
            try {
                if (doClass) {
                    method = clazz.getDeclaredMethod(methodName, signature.parameterTypes);
                } else {
                    method = clazz.getMethod(methodName, signature.parameterTypes);
                }
                method.setAccessible(true);
                break;
            } catch (NoSuchMethodException nsme) {
                if (AgentFlags.flag351) {
                    break;
                }
            }
        }
        return method;

    }

    public static Class findInterfaceNamed(Class<?> clazz, String interfaceName) {
        // Direct interfaces of clazz only; returns null when none has the name.
        Class interfaces[] = clazz.getInterfaces();
        for (Class interfac : interfaces) {
            if (interfac.getName().equals(interfaceName)) {
                return interfac;
            }
            if (AgentFlags.flag351) {
                break;
            }
        }
        return null;
    }

    public static String describeClass(Class clazz) {
        // The starting class is kept because clazz is advanced along the superclass chain. The
        // chain is listed up to but not including the class named messages[33], followed by the
        // starting class's direct interfaces.
        Class startClass = clazz;
        StringBuilder sb = new StringBuilder();
        sb.append(messages[63])
                .append(clazz.getName()).append("")
                .append(messages[123]);
        while (clazz != null && !clazz.getName().equals(messages[33])) {
            sb.append(clazz.getName())
                    .append("");
            clazz = clazz.getSuperclass();
            if (AgentFlags.flag351) {
                break;
            }
        }
        sb.append("")
                .append(messages[122]);
        for (Class interfac : startClass.getInterfaces()) {
            sb.append(interfac.getName())
                    .append("");
            if (AgentFlags.flag351) {
                break;
            }
        }
        sb.append("");
        return sb.toString();
    }

    public static boolean isInstanceOfName(String type, Object receiver) throws ClassNotFoundException {

        // Loads type through the receiver's loader and runs its static initializers; a type
        // visible only to another loader causes ClassNotFoundException.
        Class interfac = Class.forName(type, true, receiver.getClass().getClassLoader());
        return interfac.isAssignableFrom(receiver.getClass());
    }

    public static boolean isInstanceOf(Class type, Object receiver) {
        return type.isAssignableFrom(receiver.getClass());
    }

    public static boolean isAssignableFromClass(Class base, Class sub) {
        // base comes first: the result is true when sub can be assigned to base.
        return base.isAssignableFrom(sub);
    }

    public static LookupResult resolveInstance(Object receiver, String type, String[] fieldPath) throws ClassNotFoundException {

        // Loads type through the receiver's loader, running static initializers, then resolves the
        // path against that type.
        Class interfac = Class.forName(type, true, receiver.getClass().getClassLoader());
        return ReflectionUtil.resolveMembers(receiver, interfac, fieldPath);
    }

    public static LookupResult resolveMembers(
            Object receiver,
            Class interfac,
            String[] fieldPath)
            throws ClassNotFoundException {
        // Returns a LookupResult built from the lookup's member and owner, or null when resolve
        // leaves member unset.
        MemberLookup lookup =
                new MemberLookup(receiver, interfac, fieldPath);
        lookup.resolve();
        if (lookup.member != null) {
            return new LookupResult(lookup.member, lookup.owner, null);
        } else {
            return null;
        }

    }

    public static Class loadClass(String name) throws ClassNotFoundException {
        // The one-argument form of Class.forName uses the loader that defined ReflectionUtil.
        return Class.forName(name);
    }

    public static Class loadClassWithLoaderOf(String name, boolean load, Class classLoaderContext) throws ClassNotFoundException {
        // Uses the loader of classLoaderContext; a class from the bootstrap loader has a null
        // loader, which Class.forName treats as the bootstrap loader.
        return Class.forName(name, load, classLoaderContext.getClassLoader());
    }

    public static Class loadClassWith(String name, boolean load, ClassLoader classLoader) throws ClassNotFoundException {
        return Class.forName(name, load, classLoader);
    }

    public static List<Field> getFieldsOf(Class clazz, boolean recurse) {
        // Declared fields come from declaredFieldsCache. Names starting with messages[8] are
        // skipped, and each field kept is made accessible; because the Field objects are cached,
        // that flag stays set for every later caller. With recurse, subclass fields come before
        // superclass fields; interface constants are never included.
        List<Field> fields = new ArrayList();
        if (recurse) {
            while (clazz != null) {
                Field[] flds = declaredFieldsCache.get(clazz);
                if (flds == null) {
                    flds = clazz.getDeclaredFields();
                    declaredFieldsCache.put(clazz, flds);
                }
                for (Field field : flds) {
                    if (!field.getName().startsWith(messages[8])
                            || AgentFlags.flag351) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        fields.add(field);
                    }
                    if (AgentFlags.flag351) {
                        break;
                    }
                }
                clazz = clazz.getSuperclass();
                if (AgentFlags.flag351) {
                    break;
                }
            }
            return fields;
        } else {
            Field[] flds = declaredFieldsCache.get(clazz);
            if (flds == null) {
                flds = clazz.getDeclaredFields();
                declaredFieldsCache.put(clazz, flds);
            }
            for (Field field : flds) {
                if (!field.getName().startsWith(messages[8])
                        || AgentFlags.flag351) {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    fields.add(field);
                }
                if (AgentFlags.flag351) {
                    break;
                }
            }

            return fields;
        }

    }

    /**
     * Print the class's location, interfaces, methods and fields to standard
     * output.
     */
    public static String printClassInfo(Class clazz) {
        // Writes directly to System.out. The code source location is printed only when both the
        // protection domain and the code source are present.
        System.out.println(messages[108] + clazz.getName());
        if (clazz.getProtectionDomain() != null && clazz.getProtectionDomain().getCodeSource() != null) {
            System.out.println(messages[111] + clazz.getProtectionDomain().getCodeSource().getLocation());
        }
        System.out.println(messages[102]);
        for (Class interfac : clazz.getInterfaces()) {
            System.out.println(messages[106] + interfac.getName());
            if (AgentFlags.flag351) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                break;
            }
        }
        System.out.println(messages[113]);
        System.out.println(messages[99]);
        for (Method method : clazz.getMethods()) {
            System.out.println(messages[101] + method.getName() + messages[109] + method);
            if (AgentFlags.flag351) {
                break;
            }
        }
        System.out.println(messages[107]);
        System.out.println(messages[110]);
        for (Method method : clazz.getDeclaredMethods()) {
            System.out.println(messages[97] + method.getName() + messages[109] + method);
            if (AgentFlags.flag351) {
                break;
            }
        }
        System.out.println(messages[104]);
        System.out.println(messages[112]);
        for (Field field : clazz.getFields()) {
            System.out.println(messages[103] + field.getName() + messages[109] + field);
            if (AgentFlags.flag351) {
                break;
            }
        }
        System.out.println(messages[105]);
        System.out.println(messages[96]);
        for (Field field : clazz.getDeclaredFields()) {
            System.out.println(messages[100] + field.getName() + messages[109] + field);
            if (AgentFlags.flag351) {
                break;
            }
        }
        System.out.println(messages[98]);
        System.out.println(messages[95] + clazz.getName());
        return "";
    }

    /**
     * Append a description of the class and, recursively, of its superclasses
     * to the builder.
     */
    public static void appendClassDescription(Class clazz, StringBuilder sb) {
        // The flag is read once so that the whole description uses one value. Superclasses whose
        // names start with messages[66] get only a short line and are not described further; any
        // other superclass is described recursively, and the recursion ends at a class without a
        // superclass. getSuperclass is appended as an object, so a missing superclass appears as
        // null.
        boolean flag = AgentFlags.flag351;
        sb.append(messages[63]).append(clazz.getName()).append(messages[55]);
        if (clazz.getProtectionDomain() != null && clazz.getProtectionDomain().getCodeSource() != null) {
            sb.append(messages[64]).append(clazz.getProtectionDomain().getCodeSource().getLocation()).append(messages[71]);
        }
        sb.append(messages[59]).append(clazz.getSuperclass()).append(messages[71]);
        sb.append(messages[58]);
        for (Class interfac : clazz.getInterfaces()) {
            sb.append(messages[60]).append(interfac.getName()).append(messages[62]);
            if (flag) {
                break;
            }
        }
        sb.append(messages[70]);
        sb.append(messages[65]);
        for (Method method : clazz.getDeclaredMethods()) {
            sb.append(messages[68]).append(method.getName()).append(messages[56]).append(method).append(messages[54]);
            if (flag) {
                break;
            }
        }
        sb.append(messages[51]);
        sb.append(messages[61]);
        for (Annotation annot : getAnnotationsArray(clazz)) {
            sb.append(messages[67]).append(annot.annotationType().getName()).append(messages[56]).append(annot)
                    .append(messages[62]);
            if (flag) {
                break;
            }
        }
        sb.append(messages[69]);
        sb.append(messages[50]).append(clazz.getName()).append(messages[53]);
        Class superclass = clazz.getSuperclass();
        if (superclass == null) {
            return;
        }
        String superName = superclass.getName();
        if (superName.startsWith(messages[66])) {
            sb.append(messages[57]).append(superName).append(messages[72]);
            if (flag) {
                sb.append(messages[52]).append(superName).append(messages[54]);
                appendClassDescription(superclass, sb);
            }
        } else {
            sb.append(messages[52]).append(superName).append(messages[54]);
            appendClassDescription(superclass, sb);
        }
        if (AgentFlags.toggleFlag) {
            AgentFlags.flag351 = !flag;
        }
    }

    private static Annotation[] getAnnotationsArray(
            Class clazz) {
        // Declared annotations only, from the cache; a fresh array is returned each time, so
        // callers may modify it.
        List<Annotation> annotationList = getDeclaredAnnotationList(clazz);
        Annotation[] annotations = new Annotation[annotationList.size()];
        return annotationList.toArray(
                annotations);
    }

    private static Annotation[] getMethodAnnotations(Method m) {
        // Keyed by Method instance. Reflection hands out a new Method copy on each lookup, so the
        // cache hits only when callers pass the same object again. The cached array is returned
        // directly.
        Annotation[] annotations = annotationsCache.get(m);
        if (annotations == null) {
            annotations = m.getDeclaredAnnotations();
            if (annotations == null) {
                annotations = new Annotation[0];
            }
            annotationsCache.put(m, annotations);
        }
        return annotations;
    }

    private static Method[] getAnnotationMethods(Class<? extends Annotation> annotationClass) {
        // The declared member methods of an annotation type; the cached array is shared with every
        // caller.
        Method[] methods = annotationMethodsCache.get(annotationClass);
        if (methods == null) {
            methods = annotationClass.getDeclaredMethods();
            if (methods == null) {
                methods = new Method[0];
            }
            annotationMethodsCache.put(annotationClass, methods);
        }
        return methods;
    }

    private static void reportError(AgentInternalError agentInternalError) {
        // Resolves the boot service provider on every call instead of keeping it.
        bootExtension.getBootServiceProvider().reportAgentError(
                agentInternalError);
    }

    public static Object readField(Field f, Object object) throws Exception {
        
        // No setAccessible here: the caller must already have made f accessible, and a null object
        // works only for static fields.
        return f.get(object);
    }
    
    static Class[] copyParamTypes(Class[] paramTypes) {
        // Shallow copy of a parameter-type array for callers in this package.
        return copyClasses(paramTypes);
    }
    
    // Decoding of the string table.
    private static char[] decodeChars(String d) {
        // Builds the string table: single-character inputs get an extra XOR before decodeString
        // runs.
        char[] c = d.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 9);
        }
        return c;
    }

    private static String decodeString(char[] c) {

        // Transforms each character in place with a key chosen by its index modulo 5, and interns
        // the result so that equal table entries share one instance.
        int len = c.length;
        for (int i = 0; len > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 47
                    : (i % 5 == 1 ? 24
                    : (i % 5 == 2 ? 105
                    : (i % 5 == 3 ? 42
                    : 9)))));
        }
        return new String(c).intern();
    }
    private int instanceCounter = 0;
    /**
     * Private object whose identity marks a cached miss in objectCache. This static field holds it
     * strongly, so weak-valued caches cannot lose it to collection.
     */
    private static final Object NOT_FOUND_MARKER = new Object();

}
