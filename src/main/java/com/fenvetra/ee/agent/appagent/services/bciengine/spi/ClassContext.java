package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The name and loader of a class being matched; the class itself need not be loaded.
 * The name may be given dotted or slashed.
 */
public class ClassContext {

    private ClassLoader loader;
    private String name;
    private String internalName;

    public ClassContext(ClassLoader loader, String name) {
        this.loader = loader;
        setName(name);
    }

    public void setClass(Class<?> clazz) {
        // getClassLoader returns null for classes of the bootstrap loader.
        this.loader = clazz.getClassLoader();
        setName(clazz.getName());
    }

    private void setName(String name) {
        // Both forms are derived from whatever was given: java/lang/String gives name
        // java.lang.String and internal name java/lang/String. A null name stays null in both.
        this.name = (name == null) ? null : name.replace('/', '.');
        this.internalName = (name == null) ? null : name.replace('.', '/');
    }

    public ClassLoader getLoader() {
        return loader;
    }

    /** The dotted name, e.g. java.lang.String. */
    public String getName() {
        return name;
    }

    /** The slashed name, e.g. java/lang/String. */
    public String getClassName() {
        return internalName;
    }

    /**
     * Same value as getClassName.
     */
    public String getInternalName() {
        return internalName;
    }
}
