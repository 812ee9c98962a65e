/*
 * Retransforms loaded classes by calling, through reflection, a public method of the
 * Instrumentation object's runtime class that takes a Class array. The method name is built in the
 * static block. filterTargets gathers the loaded, non-interface classes for the targets and passes
 * them in one call. Targets with no loaded class are returned as failed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A ClassRetransformer that passes the loaded target classes to a method of the
 * instrumentation that is looked up by reflection.
 */
class ReflectiveRedefiner extends ClassRetransformer {
    
    private final Method reflectedMethod;
    
    private final static String methodName;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        methodName = new String(chars).intern();
    }
    
    ReflectiveRedefiner(Instrumentation instrumentation, ClassFileTransformer transformer) throws NoSuchMethodException {
        super(instrumentation, transformer);
        // getMethod sees only public methods, inherited ones included. If the runtime class has no
        // such method with a Class[] parameter, it throws NoSuchMethodException here and
        // construction fails.
        this.reflectedMethod =
            instrumentation.getClass().getMethod(methodName, Class[].class);
        this.reflectedMethod.setAccessible(true);
    }

    @Override
    public Collection<TransformableClass> filterTargets(Collection<TransformableClass> targets) {
        Collection<TransformableClass> failed = new ArrayList<TransformableClass>();
        List<Class> unloadedClasses = new ArrayList<Class>();
        Map<TransformableClass, Class> classMap = null;
        for (TransformableClass target : targets) {
            try {
                target.getLoader();
                // The class map is built lazily on the first target with a live loader. Targets
                // whose loader was collected are dropped without being counted as failed.
                if (classMap == null) {
                    classMap = loadClassMap();
                }
                Class existingClass = lookupClass(target, classMap);
                if (existingClass == null) {
                    // The class is not loaded, so it cannot be retransformed,
                    // and will be skipped here.
                	failed.add(target);
                    continue;
                }
                if (existingClass.isInterface()) {
                    // interfaces are not retransformed
                    continue;
                }
                unloadedClasses.add(existingClass);
            } catch (TransformationException te) {
                // the class loader of the target is gone
            }
        }
        if (unloadedClasses.size() > 0) {
            // Without enough PermGen for retransformation nothing is
            // retransformed and all targets are reported back.
            if (memoryUsageProvider != null && 
                    !memoryUsageProvider.isPermGenAvailableForRetransform()) {
                // When memory is short nothing is invoked, and every target is returned, not only
                // the failed ones.
                return targets;
            }
            Class[] retransformee = new Class[unloadedClasses.size()];
            retransformee = unloadedClasses.toArray(retransformee);
            
            try {
                // The array is wrapped in an Object[] so that invoke passes it as the single
                // Class[] argument. Passing retransformee directly would spread each Class out as
                // a separate argument.
                reflectedMethod.invoke(instrumentation, new Object[] { retransformee });
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        return failed;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
