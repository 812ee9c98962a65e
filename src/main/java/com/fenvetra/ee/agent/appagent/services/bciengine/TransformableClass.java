package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.collections.CollectionEquality;

import java.lang.ref.WeakReference;

/**
 * Maintains a weak reference to the loader, byte array representation of the target class, 
 * and its state.
 * 
 */
public class TransformableClass {

    private byte[] classBytes;
    private String className;
    private WeakReference<ClassLoader> loaderRef;
    private int transformCount;
    private int hash; // cached hash code

    private static final String labelPrefix;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        labelPrefix = new String(chars).intern();
    }

    public TransformableClass() {
    }

    TransformableClass(Class<?> forClass) {
        this(forClass.getName(), null, forClass.getClassLoader());
    }

    /**
     * Constructor with classloader
     * @param className Name of the class
     * @param bytes Class Bytes
     * @param classLoader Class Loader
     */
    public TransformableClass(String className, byte[] bytes, ClassLoader classLoader) {
        this.className = className;
        this.classBytes = bytes;
        this.loaderRef = classLoader != null ? new WeakReference<ClassLoader>(classLoader) : null;
        hash = className.hashCode();
        hash ^= classLoader != null ? classLoader.hashCode() : 0;
    }

    /**
     * Returns the class bytes
     * @return Class bytes
     */
    public byte[] getBytes() {
        return classBytes;
    }

    /**
     * Returns the name of the class
     * @return Name of the class
     */
    public String getName() {
        return className;
    }

    /**
     * Returns the Class Loader of the class, or null if there is none
     * @return Class Loader of the class
     * @throws TransformationException if the class loader has been garbage collected
     */
    public ClassLoader getLoader() throws TransformationException {
        ClassLoader loader = null;
        if (loaderRef != null) {
            loader = loaderRef.get();
            if (loader == null)
                throw new TransformationException();
        }
        return loader;
    }

    public int getTransformCount() {
        return this.transformCount;
    }

    public int incrementTransformCount() {
        return ++transformCount;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        if (!result && obj instanceof TransformableClass) {
            TransformableClass other = (TransformableClass) obj;
            ClassLoader myLoader = loaderRef != null ? loaderRef.get() : null;
            ClassLoader theirLoader = other.loaderRef != null ? other.loaderRef.get() : null;

            result = (hash == other.hash) && (className.equals(other.className))
                    && CollectionEquality.areEqual(myLoader, theirLoader);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder(super.toString());
        strb.append(labelPrefix).append(className);
        return strb.toString();
    }

}
