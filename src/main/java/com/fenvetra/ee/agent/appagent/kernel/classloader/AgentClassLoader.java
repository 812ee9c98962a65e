/*
 * Loads agent classes from its URLs, and routes chosen names to the bootstrap loader, to the
 * parent or to classes generated at runtime. loadClass first refuses any load made while the
 * current thread is inside a transform. It then serves names from a map filled by
 * preLoadAgentClasses, then from classes defined into the parent by defineImplementedInterface.
 * Otherwise it hands the name to the subclass's loadClassWithPolicy under a ReentrantLock.
 * Bootstrap lookups use private ClassLoader methods or fields found by reflection and cached in
 * volatile fields, with later fallbacks when earlier ones are missing. The logger and the
 * parent-first name patterns are static, so every instance shares them.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Subclasses supply the loading policy and the bootstrap field names; the static
 * getAgentClassLoader factories choose which of two subclasses to build.
 */
public abstract class AgentClassLoader extends URLClassLoader
        implements IAgentClassLoader {

    // encoded strings, decoded when the class is initialised
    private static final String[] STRINGS = new String[]{
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars(""))};

    /**
     * Entries whose class names contain this marker are defined by preLoadEntry only while
     * AgentEntryPoint.useASM501 is false.
     */
    public static final String asm501Marker = decode(prepareChars(""));
    /**
     * Entries whose class names contain this marker are never preloaded.
     */
    public final static String excludedMarker = decode(prepareChars(""));
    /**
     * Name of the system property read by readTestForClassLoadsProperty; when it is empty, no
     * property is read.
     */
    private static final String testPropertyName = decode(prepareChars(""));
    /**
     * Entries whose class names contain this marker are preloaded only while
     * AgentEntryPoint.useASM501 is true.
     */
    public static final String legacyAsmMarker = decode(prepareChars(""));

    /**
     * Static, so setLogger on any instance changes the logger used by all of them.
     */
    protected static IAgentBootLogger bootLogger = new SysOutAgentBootLogger();

    /**
     * preLoadEntry defines a class only if its name starts with one of these prefixes.
     */
    private static final String[] prefixes = new String[]{
            decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars(""))};
    /**
     * File in agentDirectory whose class entries list the names that loadPreloadedClass sends to
     * the bootstrap loader.
     */
    private static String preLoadListFileName = decode(prepareChars(""));

    /**
     * True only inside preLoadAgentClasses; while it is set, loadClass does not consult the map
     * that is still being filled.
     */
    private volatile boolean preLoading;
    /**
     * Stays null until preLoadAgentClasses runs, and loadClass skips the preloaded step while it
     * is null.
     */
    private Map<String, Class<?>> preloadedClasses;

    /**
     * Serialises calls into loadClassWithPolicy; tryToLock and releaseLock also expose it to
     * outside callers.
     */
    private final Lock lock;
    private final String agentDirectory;
    /**
     * Stays null if the pre-load list file is absent; names in it must be found in the bootstrap
     * loader.
     */
    private Set<String> listedClassNames;
    /**
     * Keyed by dotted class name; defineFromGeneratedClasses removes an entry before defining it,
     * so each stored byte array is used at most once.
     */
    private final Map<String, GeneratedClassData> generatedClasses;
    /**
     * Keyed by slash-separated name; holds placeholderClass once a name is claimed by
     * defineImplementedInterface and the real class once its definition succeeds.
     */
    private final ConcurrentHashMap<String, Class<?>> definedClasses;

    /**
     * Sentinel in definedClasses that means a name is claimed but has no usable class; loadClass
     * and getClassLoaderDynamicallyDefinedIn treat it as absent.
     */
    private static final Class<?> placeholderClass = AgentClassLoader.class;
    /**
     * Set once AgentEntryPoint.isInPreMain throws; from then on, this loader assumes it is not in
     * premain.
     */
    private volatile boolean preMainCheckDisabled;
    /**
     * When false, loadClass skips the transform-depth guard; starts from the system property or
     * true.
     */
    private volatile boolean testForClassLoads;

    /*
     * per-thread count of nested transforms; while it is above zero (and we are not in premain)
     * class loads through this loader are refused.
     */
    private final ThreadLocal<Integer> transformDepth = new ThreadLocal<Integer>();

    /**
     * A null parent is replaced by getDefaultParent rather than meaning the bootstrap loader.
     */
    protected AgentClassLoader(URL[] urls, ClassLoader parent, String agentDirectory) {
        super(urls, parent != null ? parent : getDefaultParent());
        this.agentDirectory = agentDirectory;
        this.lock = new ReentrantLock();
        this.generatedClasses = new ConcurrentHashMap<String, GeneratedClassData>();
        this.definedClasses = new ConcurrentHashMap<String, Class<?>>();
        this.testForClassLoads = readTestForClassLoadsProperty();
    }

    /*
     * returns the topmost ancestor of the system class loader's parent,
     * or null if the system class loader has no parent.
     */
    private static ClassLoader getDefaultParent() {
        // Walks up from the system loader's parent: for a chain system -> A -> B -> null the
        // result is B. If the system loader has no parent, the result is null, which makes the
        // bootstrap loader the parent.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader().getParent();

        if (classLoader != null) {
            ClassLoader parent = classLoader.getParent();
            while (parent != null) {
                classLoader = parent;
                parent = classLoader.getParent();
            }
        }

        return classLoader;
    }

    /**
     * Unlike the other constructor, this one passes null straight to URLClassLoader, so the
     * bootstrap loader is the parent.
     */
    protected AgentClassLoader(URL[] urls, String agentDirectory) {
        super(urls, null);
        this.agentDirectory = agentDirectory;
        this.lock = new ReentrantLock();
        this.generatedClasses = new ConcurrentHashMap<String, GeneratedClassData>();
        this.definedClasses = new ConcurrentHashMap<String, Class<?>>();
        this.testForClassLoads = readTestForClassLoadsProperty();
    }

    private boolean readTestForClassLoadsProperty() {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // property value turns the guard off.
        boolean testForClassLoadsInitialValue = true; // default behavior tests until set
        String value = testPropertyName.length() == 0 ? null : System.getProperty(testPropertyName);
        if (value != null) {
            testForClassLoadsInitialValue = Boolean.parseBoolean(value);
        }
        return testForClassLoadsInitialValue;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = null;

        // A load refused here surfaces as ClassNotFoundException, so code running inside a
        // transform cannot pull classes through this loader.
        if (this.testForClassLoads && isLoadingInTransform()) {
            bootLogger.warn(STRINGS[23] + name + STRINGS[24]);
            throw new ClassNotFoundException(String.format(STRINGS[25], name));
        }

        if (!this.preLoading) {
            if (this.preloadedClasses != null) {
                clazz = loadPreloadedClass(name, resolve);
            }
        }

        if (clazz == null) {
            // definedClasses uses slash-separated keys, so the dotted name is converted before the
            // lookup.
            clazz = definedClasses.get(name.replace('.', '/'));
            // A placeholder means defineImplementedInterface has claimed the name but left no
            // usable class here, so normal loading goes ahead.
            if (clazz == null || clazz == placeholderClass) {
                // The returned flag records whether this call took the lock, so the finally block
                // releases only a lock it acquired.
                boolean didLock = lockIfNotHeld();
                try {
                    clazz = loadClassWithPolicy(name, resolve);
                } finally {
                    unlockIfHeld(didLock);
                }
            }
        }

        return clazz;
    }

    /**
     * Returns null for names it does not handle, which lets loadClass carry on with its later
     * steps. Bootstrap-routed names either resolve there or fail, and names with the STRINGS[21]
     * prefix come from the preloaded map.
     */
    private Class<?> loadPreloadedClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = null;

        boolean bootstrapClass =
                name.startsWith(STRINGS[5])
                        || this.listedClassNames != null && this.listedClassNames.contains(name);

        if (!bootstrapClass) {
            if (name.startsWith(STRINGS[21])) {
                clazz = this.preloadedClasses.get(name);
            }
        } else {
            // call back to the bootstrap classloader
            // to find the bootstrap class
            clazz = findBootstrapClassWithReflection(name);
            // The reflective bootstrap lookup can return null. That result is turned into an
            // exception so a bootstrap-routed name never falls back to the agent classpath.
            if (clazz == null) {
                throw new ClassNotFoundException(STRINGS[20] + name);
            }
        }

        if (clazz != null && resolve) {
            resolveClass(clazz);
        }

        return clazz;
    }

    /**
     * Loads a class according to the policy of the concrete loader.
     *
     * @param name    the name of the class to load
     * @param resolve a boolean that indicates whether or not the class should be resolved
     * @return the Class instance that was loaded
     * @throws ClassNotFoundException on any class loading failure.
     */
    protected abstract Class<?> loadClassWithPolicy(String name, boolean resolve)
            throws ClassNotFoundException;


    /**
     * The basic policy of loading classes.
     * 1) check the loader's class pool to see if this class has already been loaded.
     * 2) if not found, this classloader has no parent and the name has the bootstrap prefix then
     *       load it from the bootstrap loader.
     * 3) if not found and the name matches one of the configured class name patterns then delegate to
     *       the parent first and fall back to our own classpath.
     * 4) otherwise try to find the class in our classpath
     * 5) if still not found then define it from the generated classes, and if there is none
     *       delegate to the parent.
     *
     * @param name    the name of the class to load
     * @param resolve if true the class is resolved.
     * @return the class that was loaded.
     * @throws ClassNotFoundException if this classloader could not load the class.
     */
    protected Class<?> loadClassFromParents(String name, boolean resolve)
            throws ClassNotFoundException {
        // If findLoadedClass finds the class, none of the branches below run and only resolution
        // applies.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            // With no parent, names carrying the bootstrap prefix go straight to the bootstrap
            // lookup and never reach this loader's own classpath.
            if (name.startsWith(STRINGS[5]) && getParent() == null) {
                // no parent: go to the bootstrap classloader through reflection
                clazz = loadFromParent(name);
            } else if (matchesClassNamePattern(name)) {
                // names matching the configured patterns are loaded
                // by the parent class loader first.
                try {
                    // A pattern match means parent-first; the class falls back to this loader's
                    // URLs only if the parent throws ClassNotFoundException.
                    clazz = loadFromParent(name);
                } catch (ClassNotFoundException e) {
                    clazz = findClass(name);
                }
            } else {
                // Every other name is child-first: own URLs, then generated bytes, then the
                // parent.
                try {
                    // first try to find the class in our own classpath
                    clazz = findClass(name);
                } catch (ClassNotFoundException e) {
                    // if we didn't find the class in our classpath then check
                    // the generated classes and then the parent
                    try {
                        // Returns null when no generated bytes were queued under this name, and
                        // only then is the parent asked.
                        clazz = defineFromGeneratedClasses(name);
                        if (clazz == null) {
                            clazz = loadFromParent(name);
                        }
                    } catch (ClassNotFoundException ignore) {
                        // Rethrows the exception from findClass, not the parent's, so the caller
                        // sees why this loader's own lookup failed.
                        throw e;
                    }
                }
            }
        }
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }

    // load from the parent, or from the bootstrap classloader when there is no parent.
    private Class<?> loadFromParent(String name) throws ClassNotFoundException {
        Class<?> clazz;
        ClassLoader parent = getParent();
        if (parent != null) {
            clazz = parent.loadClass(name);
        } else {
            clazz = findBootstrapClassWithReflection(name);
            if (clazz == null) {
                throw new ClassNotFoundException(STRINGS[20] + name);
            }
        }
        return clazz;
    }

    /**
     * we attempt to cache the reflection method for batch bootstrap lookups.
     */
    private volatile Method bootstrapFindClassMethod;
    /**
     * Cached by getBootstrapResource; the failure flags below stop the reflective lookups from
     * being retried on every call.
     */
    private volatile Method bootstrapResourceMethod;
    /**
     * Set when neither private method name exists on ClassLoader, so the method search is not
     * repeated.
     */
    private volatile boolean bootstrapMethodLookupFailed;
    /**
     * Bootstrap loader instance read from a static ClassLoader field; it is the last resort for
     * classes and resources.
     */
    private volatile ClassLoader bootstrapLoader;
    private volatile boolean bootstrapLoaderLookupFailed;
    private volatile boolean bootstrapResourceLookupFailed;

    /**
     * Tries, in this order, a private ClassLoader instance method, a static method found by
     * initFallbackFindClass, and a bootstrap ClassLoader object. Every failure reaches the caller
     * as ClassNotFoundException.
     */
    public Class<?> findBootstrapClassWithReflection(String name) throws ClassNotFoundException {

        try {
            // we want to attempt to cache the reflection method lookup
            // for batch bootstrap lookups
            if (this.bootstrapFindClassMethod == null && !this.bootstrapMethodLookupFailed) {
                Method method;
                try {
                    // Two method names are tried in turn; each must take a single String argument.
                    method = ClassLoader.class.getDeclaredMethod(STRINGS[11], new Class[]{String.class});
                } catch (NoSuchMethodException e) {
                    try {
                        method = ClassLoader.class.getDeclaredMethod(STRINGS[10], new Class[]{String.class});
                    } catch (NoSuchMethodException e1) {
                        method = null;
                        // Set before the fallback search, so later calls skip this whole block and
                        // go straight to whichever fallback was found.
                        this.bootstrapMethodLookupFailed = true;
                        // try to find the fallback findClass method first
                        if (!initFallbackFindClass()) {
                            // if we can't find that fall back to the
                            // bootstrap loader impl
                            findBootstrapLoader();
                        }
                    }
                }
                if (method != null) {
                    // If setAccessible throws, the Throwable handler below wraps it. No failure
                    // flag is set in that case, so the next call repeats the lookup.
                    method.setAccessible(true);
                    this.bootstrapFindClassMethod = method;
                }
            }

            // use the cached method, then the fallback method, then the bootstrap loader
            Class<?> clazz;
            if (this.bootstrapFindClassMethod != null) {
                // The cached method is an instance method of ClassLoader, so it is invoked on this
                // loader.
                clazz = (Class<?>) this.bootstrapFindClassMethod.invoke(this, new Object[]{name});
            } else if (this.fallbackFindClassMethod != null) {
                // The fallback method is invoked with a null receiver, so it has to be static.
                clazz = (Class<?>) this.fallbackFindClassMethod.invoke(null, new Object[]{name});
            } else if (this.bootstrapLoader != null) {
                // if neither of those methods are available fall back to invoking the classloader
                clazz = this.bootstrapLoader.loadClass(name);
            } else {
                // Reached when no reflective method and no bootstrap loader instance could be
                // found.
                throw new ClassNotFoundException(STRINGS[8] + name + STRINGS[9]);
            }
            return clazz;
        } catch (ClassNotFoundException e) {
            // Rethrown as is so that the Throwable handler below does not wrap it a second time.
            throw e;
        } catch (InvocationTargetException e) {
            // Reflection wraps the target's exceptions; a ClassNotFoundException from the target
            // is unwrapped so callers see the original.
            Throwable cause = e.getCause();
            if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) cause;
            } else {
                throw new ClassNotFoundException(STRINGS[8] + name, cause);
            }
        } catch (Throwable e) {
            throw new ClassNotFoundException(STRINGS[8] + name, e);
        }
    }

    /**
     * Tries each name from getBootstrapFieldNames as a static ClassLoader field and keeps the
     * first one that can be read. A missing field moves on to the next name; any other error is
     * logged and ends the search.
     */
    private final ClassLoader findBootstrapLoader() {
        if (this.bootstrapLoader == null && !this.bootstrapLoaderLookupFailed) {
            String[] methods = getBootstrapFieldNames();
            for (String method : methods) {
                try {
                    Field field = ClassLoader.class.getDeclaredField(method);
                    field.setAccessible(true);
                    // Reads a static field, so there is no receiver; a value that is not a
                    // ClassLoader throws ClassCastException, which is logged and ends the search.
                    this.bootstrapLoader = (ClassLoader) field.get((Object[]) null);
                    break;
                } catch (Throwable e) {
                    if (e instanceof InvocationTargetException) {
                        e = ((InvocationTargetException) e).getCause();
                    }
                    if (!(e instanceof NoSuchFieldException)) {
                        bootLogger.warn(STRINGS[1] + e.toString() + STRINGS[7] + method, e);
                        break;
                    }
                }
            }
        }
        // Warns on every call that ends without a loader, including calls made after the lookup
        // has already failed.
        if (this.bootstrapLoader == null) {
            bootLogger.warn(STRINGS[6]);
            this.bootstrapLoaderLookupFailed = true;
        }

        return this.bootstrapLoader;
    }

    /**
     * Names of static ClassLoader fields that may hold the bootstrap loader, in the order
     * findBootstrapLoader tries them.
     */
    protected abstract String[] getBootstrapFieldNames();


    /**
     * Returns null when the resource is not found or no mechanism is available. Errors from
     * reflection or from opening the stream reach the caller unwrapped, and the caller must close
     * the returned stream.
     */
    public InputStream getBootstrapResource(String resource) throws Throwable {
        InputStream result = null;
        if (this.bootstrapResourceMethod == null && !this.bootstrapResourceLookupFailed) {
            try {
                this.bootstrapResourceMethod = ClassLoader.class.getDeclaredMethod(STRINGS[26], new Class[]{String.class});
                this.bootstrapResourceMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                this.bootstrapResourceLookupFailed = true;
                findBootstrapLoader();
            }
        }
        if (this.bootstrapResourceMethod != null) {
            // use the bootstrap resource method to lookup resources.
            URL url = (URL) this.bootstrapResourceMethod.invoke((Object[]) null, resource);

            if (url != null) {
                result = url.openStream();
            }
        } else {
            // fall back to using the bootstrap loader we know about.
            if (this.bootstrapLoader != null) {
                result = this.bootstrapLoader.getResourceAsStream(resource);
            }
        }
        return result;
    }

    /**
     * Does not block; releaseLock may be called only after this has returned true, because
     * ReentrantLock.unlock throws IllegalMonitorStateException for a thread that does not hold the
     * lock.
     */
    public boolean tryToLock() {
        return this.lock.tryLock();
    }

    public void releaseLock() {
        this.lock.unlock();
    }


    public static AgentClassLoader getAgentClassLoader(URL[] urls, ClassLoader parent, String agentDirectory) {
        AgentClassLoader agentClassLoader = null;
        // An empty property name, or an unset property, leaves vmVersion null and selects
        // SynchronizedAgentClassLoader.
        String vmVersion = STRINGS[15].length() == 0 ? null : System.getProperty(STRINGS[15]);

        // Collator compares the two strings as text, not as numbers; under that ordering "10"
        // sorts before "9".
        if (vmVersion != null && Collator.getInstance().compare(vmVersion, STRINGS[16]) >= 0) {
            agentClassLoader = new ReflectiveAgentClassLoader(urls, parent, agentDirectory);
        } else {
            agentClassLoader = new SynchronizedAgentClassLoader(urls, parent, agentDirectory);
        }
        return agentClassLoader;
    }

    /**
     * Same choice as the factory above, but it calls the constructors that make the bootstrap
     * loader the parent.
     */
    public static AgentClassLoader getAgentClassLoader(URL[] urls, String agentDirectory) {
        AgentClassLoader agentClassLoader = null;
        String vmVersion = STRINGS[15].length() == 0 ? null : System.getProperty(STRINGS[15]);

        if (vmVersion != null && Collator.getInstance().compare(vmVersion, STRINGS[16]) >= 0) {
            agentClassLoader = new ReflectiveAgentClassLoader(urls, agentDirectory);
        } else {
            agentClassLoader = new SynchronizedAgentClassLoader(urls, agentDirectory);
        }
        return agentClassLoader;
    }

    /**
     * Acquires this loader's lock unless the current thread holds the monitor of this object.
     *
     * @return true if the lock was acquired and has to be released with {@link #unlockIfHeld(boolean)}.
     */
    protected boolean lockIfNotHeld() {
        boolean isLocked = false;
        // Checks the object monitor rather than the ReentrantLock: a thread already in
        // synchronized(this) skips the lock, and the false result tells unlockIfHeld not to
        // release it.
        if (!Thread.holdsLock(this)) {
            this.lock.lock();
            isLocked = true;
        }

        return isLocked;
    }

    /**
     * Unlocks this object if the "unlockNow" parameter is <code>true</code>.
     *
     * @param unlockNow The parameter used to determine whether or not the lock
     *                  should be released.
     */
    protected void unlockIfHeld(boolean unlockNow) {
        if (unlockNow) {
            this.lock.unlock();
        }
    }

    /**
     * Defines the prefixed classes from every URL into the map, then reads the bootstrap list. An
     * exception from one archive skips the remaining archives and the list, and leaves a partial
     * map that loadClass uses afterwards.
     */
    public void preLoadAgentClasses() {
        this.preLoading = true;
        try {
            URL[] urls = this.getURLs();
            // Each call replaces the map, so classes preloaded by an earlier call are no longer
            // served from it.
            this.preloadedClasses = new HashMap<String, Class<?>>();
            for (URL url : urls) {
                preLoadJar(url);
            }
            // read the list of class names that are loaded from the bootstrap loader.
            loadPreLoadList();
        } catch (Exception ex) {
            bootLogger.warn(STRINGS[1] + ex.toString() + STRINGS[0], ex);
        } finally {
            this.preLoading = false;
        }
    }

    /**
     * The URL's path is opened as a local file; URLs whose names lack either archive extension are
     * ignored.
     */
    private final void preLoadJar(URL url)
            throws IOException {
        File jarFile = new File(url.getFile());
        // only files with the expected archive extensions are scanned.
        if (jarFile.getName().endsWith(STRINGS[2]) || jarFile.getName().endsWith(STRINGS[3])) {
            ZipFile file = new ZipFile(jarFile);
            Enumeration<?> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                preLoadEntry(file, entry, url);
            }
            file.close();
        }
    }

    private final void preLoadEntry(ZipFile file, ZipEntry entry, URL url)
            throws IOException {
        // Entries that are not class files give null and are skipped.
        String className = entryToClassName(entry);
        if (className == null) {
            return;
        }

        // Names with the legacy marker are kept only under useASM501 and names with the asm501
        // marker only without it, so the two marked families are never both preloaded.
        if (className.contains(legacyAsmMarker) && !AgentEntryPoint.useASM501) {
            return;
        } else if (className.contains(asm501Marker) && AgentEntryPoint.useASM501) {
            return;
        } else if (className.contains(excludedMarker)) {
            return;
        }

        // skip classes that this loader has already loaded; define the others
        // whose names start with one of the preload prefixes.
        if (findLoadedClass(className) == null) {
            boolean loadThisClass = false;
            for (String prefix : prefixes) {
                if (className.startsWith(prefix)) {
                    loadThisClass = true;
                    break;
                }
            }
            // When two URLs contain the same class, only the copy found first, in getURLs order,
            // is defined and stored.
            if (loadThisClass && this.preloadedClasses.get(className) == null) {
                byte[] buf = readEntryBytes(entry, file);
                try {
                    // Defining a class makes the VM load its supertypes through loadClass, which
                    // skips the map while preLoading is set. A supertype defined that way is
                    // caught by findLoadedClass above and is not added to the map.
                    Class<?> loadedClass = defineClass(className, buf, 0, buf.length, new CodeSource(url, (Certificate[]) null));
                    this.preloadedClasses.put(className, loadedClass);
                } catch (Exception ex) {
                    // Failures are logged per class and the scan moves on to the next entry.
                    bootLogger.warn(STRINGS[1] + ex.toString() + STRINGS[14] + className, ex);
                }
            }
        }
    }

    /**
     * Example: with a six-character suffix, the entry "pkg/Foo" followed by that suffix becomes
     * "pkg.Foo"; the six dropped characters are the suffix tested just before.
     */
    private static final String entryToClassName(ZipEntry entry) {
        String entryName = entry.getName();
        if (entryName.endsWith(STRINGS[4])) {
            return entryName.substring(0, entryName.length() - 6).replace('/', '.');
        } else {
            return null;
        }
    }

    private static byte[] readEntryBytes(ZipEntry entry, ZipFile file)
            throws IOException {

        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;

        try {
            InputStream is = file.getInputStream(entry);
            inStream = new BufferedInputStream(is);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            outStream = new BufferedOutputStream(os);

            // Copies whatever available() reports in each pass and stops once it reports zero or
            // read returns -1.
            while (true) {
                int contentsAvailable = inStream.available();
                if (contentsAvailable == 0) {
                    break;
                }
                byte[] buf = new byte[contentsAvailable];
                int bytesRead = inStream.read(buf);
                if (bytesRead < 0) {
                    break;
                }
                outStream.write(buf, 0, bytesRead);
            }
            // Closing flushes the buffered writer into os before toByteArray runs; setting it to
            // null stops the finally block from closing it a second time.
            outStream.close();
            outStream = null;
            return os.toByteArray();
        } finally {
            if (inStream != null) {
                inStream.close();
            }

            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * The list file is read as a zip archive, and the class names of its entries, not its
     * contents, make up the bootstrap set.
     */
    private void loadPreLoadList() {
        if (this.agentDirectory != null) {
            File loaderDir = new File(this.agentDirectory);
            if (loaderDir.exists() && loaderDir.isDirectory()) {
                File preLoadListFile = new File(loaderDir, preLoadListFileName);
                if (preLoadListFile.exists() && !preLoadListFile.isDirectory()) {
                    // Created before the archive is opened, so after an IOException the set may be
                    // partial, yet it is non-null and suppresses the warning below.
                    this.listedClassNames = new HashSet<String>();
                    ZipFile file = null;
                    try {
                        try {
                            file = new ZipFile(preLoadListFile);
                            Enumeration<?> fileEntries = file.entries();
                            while (fileEntries.hasMoreElements()) {
                                ZipEntry entry = (ZipEntry) fileEntries.nextElement();
                                String entryName = entryToClassName(entry);
                                if (entryName != null) {
                                    this.listedClassNames.add(entryName);
                                }
                            }
                        } finally {
                            if (file != null) {
                                file.close();
                            }
                        }
                    } catch (IOException ioe) {
                        bootLogger.warn(STRINGS[1] + ioe.toString() + STRINGS[18], ioe);
                        ioe.printStackTrace(System.err);
                    }
                }
            }
        }
        // Warns only when the list file is missing or agentDirectory is not a directory.
        if (this.listedClassNames == null) {
            bootLogger.warn(STRINGS[17] + preLoadListFileName + STRINGS[19]);
        }
    }

    /**
     * Static method on a class loaded by name; findBootstrapClassWithReflection uses it when
     * neither private ClassLoader method exists.
     */
    private volatile Method fallbackFindClassMethod;
    private volatile boolean fallbackLookupFailed;

    private boolean initFallbackFindClass() {
        boolean initialized = false;
        if (!this.fallbackLookupFailed) {
            try {
                // super.loadClass goes through the inherited parent-first lookup and so bypasses
                // this class's transform guard and loading policy.
                this.fallbackFindClassMethod = super.loadClass(STRINGS[13], true)
                        .getDeclaredMethod(STRINGS[12], new Class[]{String.class});
                this.fallbackFindClassMethod.setAccessible(true);
                initialized = true;
            } catch (Exception e) {
                // Any failure here is permanent for this loader: the lookup is never tried again.
                this.fallbackLookupFailed = true;
            }
        }
        return initialized;
    }

    /**
     * Despite being an instance method, it replaces the static logger that every instance shares.
     */
    public void setLogger(IAgentBootLogger logger) {
        bootLogger = logger;
    }

    /**
     * Regular expressions; static, so they apply to every instance from the moment
     * setClassNamePatterns is called.
     */
    private static String[] classNamePatterns;

    public static void setClassNamePatterns(String[] classNamePatterns) {
        AgentClassLoader.classNamePatterns = classNamePatterns;
    }

    private static boolean matchesClassNamePattern(String name) {
        boolean matches = false;
        if (classNamePatterns != null) {
            for (String classNamePattern : classNamePatterns) {
                // String.matches needs the whole name to match: the pattern "com\\.x\\..*" matches
                // "com.x.Y", but the pattern "x" does not.
                if (name.matches(classNamePattern)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }


    /**
     * Names are stored with dots, so a slash form and a dotted form of the same class share one
     * entry, and a later call replaces bytes not yet used.
     */
    public void defineGeneratedClass(String className, byte[] classBytes, ProtectionDomain protDomain) {
        this.generatedClasses.put(className.replace('/', '.'), new GeneratedClassData(classBytes, protDomain));
    }

    @SuppressWarnings("deprecation")
    private Class<?> defineFromGeneratedClasses(String name) {
        Class<?> result = null;
        // Removed before defining, so if defineClass throws the bytes are gone and a second lookup
        // finds nothing.
        GeneratedClassData data = this.generatedClasses.remove(name.replace('/', '.'));
        if (data != null) {
            result = this.defineClass(name, data.getBytes(), 0, data.getBytes().length, data.getProtectionDomain());
        }
        return result;
    }

    /**
     * Makes the protected addURL callable from outside; the new URL is searched after the existing
     * ones.
     */
    public void addURLToClassPath(URL extraUrl) {
        this.addURL(extraUrl);
    }

    private volatile Method defineClassMethod;

    /**
     * Defines a class, read from this loader's resources, directly in the parent loader.
     * putIfAbsent lets only one caller claim a name, and later calls return false. Returns false
     * when there is no parent, the name is already claimed, the resource is missing, or anything
     * throws.
     */
    public boolean defineImplementedInterface(String className) {
        boolean result = false;
        className = className.replace('.', '/');
        try {
            ClassLoader parent = this.getParent();
            if (parent != null && this.definedClasses.putIfAbsent(className, placeholderClass) == null) {
                ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
                // The context loader points at this loader while the class is read and defined,
                // and the finally block restores the previous one.
                Thread.currentThread().setContextClassLoader(this);
                try {
                    InputStream resourceAsStream = this.getResourceAsStream(className + STRINGS[4]);
                    if (resourceAsStream != null) {
                        byte[] classByteArray = readStreamFully(resourceAsStream);
                        if (this.defineClassMethod == null) {
                            this.defineClassMethod = getDefineClassMethod();
                        }
                        // Calls SecureClassLoader's protected defineClass on the parent with a
                        // null CodeSource; a parent that is not a SecureClassLoader makes invoke
                        // throw IllegalArgumentException, which is logged below.
                        Class<?> clazz = (Class<?>) this.defineClassMethod.invoke(parent, new Object[]{className.replace('/', '.'), classByteArray, 0, classByteArray.length, null});
                        this.resolveClass(clazz);
                        // Replaces the placeholder; on failure the placeholder stays, so the name
                        // cannot be claimed again and loadClass ignores it.
                        this.definedClasses.put(className, clazz);
                        result = true;
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(originalLoader);
                }
            }
        } catch (Throwable throwable) {
            // Throwable also catches linkage errors from the define, so this method reports
            // failure only through the log and the false result.
            bootLogger.warn(String.format(STRINGS[22], className, throwable), throwable);
        }
        return result;
    }

    /**
     * Same copy loop as readEntryBytes; toByteArray still works after close, because closing a
     * ByteArrayOutputStream does not discard its data.
     */
    private byte[] readStreamFully(InputStream is) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(is);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            while (true) {
                int contentsAvailable = inputStream.available();
                if (contentsAvailable <= 0) {
                    break;
                }
                byte[] buf = new byte[contentsAvailable];
                int bytesRead = inputStream.read(buf);
                if (bytesRead < 0) {
                    break;
                }
                outputStream.write(buf, 0, bytesRead);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }

        return outputStream.toByteArray();
    }

    private Method getDefineClassMethod() throws NoSuchMethodException {
        // The five-argument defineClass with a CodeSource, looked up on SecureClassLoader because
        // ClassLoader has no method of that form.
        Method method = SecureClassLoader.class.getDeclaredMethod(STRINGS[27], String.class, byte[].class, int.class, int.class, CodeSource.class);
        method.setAccessible(true);
        return method;
    }

    /**
     * Returns the loader, the parent, that holds a class defined by defineImplementedInterface; it
     * returns null for names never defined or left as a placeholder.
     */
    public ClassLoader getClassLoaderDynamicallyDefinedIn(String className) {
        ClassLoader loader = null;
        className = className.replace('.', '/');
        Class<?> clazz = this.definedClasses.get(className);
        if (clazz != null && clazz != placeholderClass) {
            loader = clazz.getClassLoader();
        }
        return loader;
    }

    /**
     * @return true if we are not in premain and the current thread is within the context of a transform.
     */
    private boolean isLoadingInTransform() {
        boolean shouldPreventLoad = false;

        // During premain, loads are allowed at any transform depth.
        if (!isInPreMainSafe()) {
            Integer depth = this.transformDepth.get();
            if (depth != null) {
                shouldPreventLoad = depth > 0;
            }
        }
        return shouldPreventLoad;
    }

    /**
     * Calls must come in pairs: on, on, off leaves depth 1, so loads stay refused until one more
     * off; an off on a thread with no value stored does nothing.
     */
    public void setTransformOnCurrentThread(boolean onoff) {
        Integer depth = this.transformDepth.get();
        if (depth == null) {
            if (onoff) {
                this.transformDepth.set(1);
                return;
            } else {
                return; // if off, an unset depth already counts as 0
            }
        }

        if (onoff) {
            this.transformDepth.set(depth + 1);
        }
        else {
            this.transformDepth.set(depth - 1);
        }
    }

    /**
     * After the first Throwable the check is disabled and returns false from then on, so the
     * transform guard applies even during premain.
     */
    private boolean isInPreMainSafe() {
        boolean result = false;
        if (!this.preMainCheckDisabled) {
            try {
                result = AgentEntryPoint.isInPreMain();
            } catch (Throwable ignore) {
                this.preMainCheckDisabled = true;
                ignore.printStackTrace(System.err);
            }
        }
        return result;
    }

    public boolean isTestForClassLoadsInTransform() {
        return this.testForClassLoads;
    }

    /**
     * Turns the transform guard on or off at runtime, overriding the value read from the system
     * property.
     */
    public void setTestForClassLoadsInTransform(boolean testForClassLoads) {
        this.testForClassLoads = testForClassLoads;
    }

    /**
     * Only single-character input has its one character XORed with 0x32; other input passes
     * through unchanged before decode.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so the keys
     * repeat every five characters; applying it twice returns the input.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings are the same instance.
        return new String(chars).intern();
    }

}
