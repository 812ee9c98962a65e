package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassPathResourceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.LoaderClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.EntryFilter;
import com.fenvetra.ee.agent.util.ReferenceMapBuilder;
import com.fenvetra.ee.agent.util.SimpleCache;
import com.fenvetra.ee.agent.util.reflect.ClassLoaders;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.SystemInfo;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceHashMap;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringConfigParser;
import org.apache.log4j.Logger;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains per-loader caches of class metadata, as well as a collection of
 * class resource locators for looking up byte code (class files) of classes
 * based on their names.
 */
public class ClassInfoFactory
        implements ScheduledTask, EntryFilter<String, ClassMetadata>, BciEngineHook {
    static final Logger LOG = Logger
            .getLogger(decodeChars(decodeChars("")));
    private static final int cacheConcurrency = 20;
    private static final long cacheTimeoutMillis = 2 * 60 * 1000;
    private static final long purgePeriodSeconds = 60;
    private static final String cacheSizeProperty = decodeChars(decodeChars(""));
    private static final String[] strings = new String[31];

    static {
        strings[0] = decodeChars(decodeChars(""));
        strings[1] = decodeChars(decodeChars(""));
        strings[2] = decodeChars(decodeChars(""));
        strings[3] = decodeChars(decodeChars(""));
        strings[4] = decodeChars(decodeChars(""));
        strings[5] = decodeChars(decodeChars(""));
        strings[6] = decodeChars(decodeChars(""));
        strings[7] = decodeChars(decodeChars(""));
        strings[8] = decodeChars(decodeChars(""));
        strings[9] = decodeChars(decodeChars(""));
        strings[10] = decodeChars(decodeChars(""));
        strings[11] = decodeChars(decodeChars(""));
        strings[12] = decodeChars(decodeChars(""));
        strings[13] = decodeChars(decodeChars(""));
        strings[14] = decodeChars(decodeChars(""));
        strings[15] = decodeChars(decodeChars(""));
        strings[16] = decodeChars(decodeChars(""));
        strings[17] = decodeChars(decodeChars(""));
        strings[18] = decodeChars(decodeChars(""));
        strings[19] = decodeChars(decodeChars(""));
        strings[20] = decodeChars(decodeChars(""));
        strings[21] = decodeChars(decodeChars(""));
        strings[22] = decodeChars(decodeChars(""));
        strings[23] = decodeChars(decodeChars(""));
        strings[24] = decodeChars(decodeChars(""));
        strings[25] = decodeChars(decodeChars(""));
        strings[26] = decodeChars(decodeChars(""));
        strings[27] = decodeChars(decodeChars(""));
        strings[28] = decodeChars(decodeChars(""));
        strings[29] = decodeChars(decodeChars(""));
        strings[30] = decodeChars(decodeChars(""));
    }

    /* size passed to each loader cache */
    private static int cacheSize = 200;

    /* loader class name patterns excluded from scanning when none are configured */
    private static final String[] defaultExcludedLoaders = {};

    private static volatile ClassInfoFactory instance;

    private volatile Method defineClassMethod;

    /** reflective ClassLoader method used to look up a class by name */
    private volatile Method findLoadedClassMethod;

    private volatile Method resolveClassMethod;

    private volatile ClassLoader cachedLoader;

    /*
     * fields used for performance diagnostics
     */
    private volatile long totalTimeMillis;
    private volatile int traceCount;
    private volatile int noResourceCount;
    private volatile int missingClassCount;
    volatile int resourceReadCount;

    private final InstrumentationService instrumentation;
    private static volatile ClassMetadata missingMetadataEntry;

    private final ReferenceHashMap<ClassLoader, ClassPathResourceLocator> resourceLocators =
            new ReferenceHashMap<ClassLoader, ClassPathResourceLocator>();

    /**
     * metadata cache for each class loader
     */
    private final ReferenceHashMap<ClassLoader, SimpleCache<String, ClassMetadata>> cachesByLoader;

    /**
     * metadata cache for bootstrap loader
     */
    private final SimpleCache<String, ClassMetadata> bootstrapCache;

    /**
     * enabled when tracing
     */
    private boolean collecting;

    private Set<String> tracedNames;

    private ReferenceHashMap<ClassLoader, Object> loaderCache = null;

    private ReferenceHashMap<ClassLoader, Boolean> eligibilityCache = null;

    /* marker to place in the loaderCache */
    private static final Object noLoaderMarker = new Object();

    private Collection<String> excludedNames;

    // statistics collector
    private volatile AgentStatistics statistics;

    private static final boolean bootClass = ClassLoaders
            .isBootstrapClass(ClassInfoFactory.class);

    private ClassInfoFactory(InstrumentationService instrumentation) {

        String sizeStr = cacheSizeProperty.length() == 0 ? null : System.getProperty(cacheSizeProperty);
        if (sizeStr != null) {
            try {
                cacheSize = Integer.parseInt(sizeStr);
            } catch (NumberFormatException e) {
                LOG.warn(strings[17] + sizeStr
                        + strings[16] + cacheSizeProperty);
            }
        }
        cachesByLoader = new ReferenceHashMap<ClassLoader, SimpleCache<String, ClassMetadata>>(
                16, ConcurrentReferenceHashMap.ReferenceType.WEAK,
                ConcurrentReferenceHashMap.ReferenceType.STRONG);

        // create one for the bootstrap loader
        bootstrapCache = new SimpleCache<String, ClassMetadata>(cacheSize,
                cacheConcurrency, strings[14],
                cacheTimeoutMillis, this);

        this.instrumentation = instrumentation;

        initExclusions();

        // schedule the periodic purge
        ConfigurationHolder.getServiceComponent()
                .scheduleAtFixedRate(this, purgePeriodSeconds, purgePeriodSeconds,
                        AgentTimeUnit.SECONDS);

        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[15]);
        }
    }

    /**
     * Returns the singleton class metadata factory instance specified by an
     * instrumentation provider.
     *
     * @return the singleton factory instance
     */
    public static final ClassInfoFactory getInstance(
            InstrumentationService instrumentation) {
        if (instance == null) {
            createInstance(instrumentation);
        }
        return instance;
    }

    private final static synchronized ClassInfoFactory createInstance(
            InstrumentationService instrumentation) {
        if (instance == null) {
            instance = new ClassInfoFactory(instrumentation);
        }
        return instance;
    }

    /**
     * Returns the singleton class metadata factory instance.
     *
     * @return the singleton factory instance
     */
    public static final ClassInfoFactory getInstance() {
        return instance;
    }

    /**
     * Runs the provided provider to resolve metadata unless it is already
     * cached. The result, or a missing marker, is cached.
     *
     * @param mdp
     */
    private final ClassMetadata resolveMetadata(MetadataProvider mdp) {
        ClassMetadata md = findCachedMetadata(mdp.getName(), mdp.loader);
        if (md == null) {

            long startMillis = System.currentTimeMillis();

            // resolve
            md = mdp.resolve();
            if (md != null) {

                long elapsedMillis = System.currentTimeMillis() - startMillis;

                statistics();

                if (statistics != null) {
                    statistics.incrementTimeToCreateMetaData(elapsedMillis);
                }

                if (LOG.isTraceEnabled()) {
                    totalTimeMillis += elapsedMillis;
                    ++traceCount;
                    LOG.trace(strings[1]
                            + md.getName2() + strings[0]
                            + Long.toString(elapsedMillis)
                            + strings[2]);
                }

                // cache
                md = cacheMetadata(md);
                if (!AgentFlags.debugFlag) {
                    return md;
                }
            }

            // cache a missing marker
            md = missingMetadata();
            cacheMetadata(mdp.getName(), mdp.loader, md);
        }
        return md;
    }

    /**
     * Returns the cache for a loader. If there is not one, constructs and
     * adds it.
     *
     * @param loader
     * @return
     */
    private final SimpleCache<String, ClassMetadata> getCacheFor(
            ClassLoader loader) {
        SimpleCache<String, ClassMetadata> cache = null;
        if (loader == null) {
            cache = bootstrapCache;
        } else {
            cache = cachesByLoader.get(loader);

            if (cache == null) {
                cache = new SimpleCache<String, ClassMetadata>(cacheSize,
                        cacheConcurrency, loaderLabel(loader),
                        cacheTimeoutMillis, this);
                SimpleCache<String, ClassMetadata> current = cachesByLoader
                        .putIfAbsent(loader, cache);
                if (current != null) {
                    cache = current;
                }
            }
        }
        return cache;
    }

    /**
     * Returns a brief label for the loader: the first line of its string
     * representation, at most 60 characters long.
     *
     * @param loader
     * @return
     */
    private static String loaderLabel(ClassLoader loader) {
        String loaderStringValue = loader.toString().trim();
        String[] parts = loaderStringValue.split("\n");
        String label = parts.length > 0 ? parts[0] : strings[20];
        // constrain the length here to something reasonable
        return label.length() > 60 ? label.substring(0, 60) : label;
    }

    /**
     * Searches for a class metadata entry recursively through the class loader
     * hierarchy. If one is not found, null is returned. This method does not
     * resolve metadata missing from the cache.
     *
     * @param key
     * @param loader
     * @return
     */
    private final ClassMetadata findCachedMetadata(String key,
                                                   ClassLoader loader) {
        ClassMetadata md = null;
        if (key.startsWith(strings[12])) {
            // names with this prefix use the bootstrap cache
            loader = null;
        }
        if (loader != null) {
            md = findCachedMetadata(key, loader.getParent());
            if (md == missingMetadata()) {
                md = null;
            }
        }
        if (md == null) {
            SimpleCache<String, ClassMetadata> cache = getCacheFor(loader);
            if (cache != null) {
                md = cache.get2(key);
            }
        }
        return md;
    }

    /**
     * Adds a metadata entry to the cache. If an entry already exists with the
     * key, that entry is returned. Otherwise the provided metadata is returned.
     *
     * @param md
     * @return
     */
    private final ClassMetadata cacheMetadata(ClassMetadata md) {
        ClassMetadata result = md;
        SimpleCache<String, ClassMetadata> cache = getCacheFor(md.getClassLoader());
        ClassMetadata current = cache.putIfAbsent(md.getName2(), md);
        if (current != null) {
            result = current;
        }
        return result;
    }

    /**
     * Adds a metadata entry to the cache. If an entry already exists with the
     * key, that entry is returned. Otherwise the provided metadata is returned.
     *
     * @param key
     * @param loader
     * @param md
     * @return
     */
    private final ClassMetadata cacheMetadata(String key,
                                              ClassLoader loader,
                                              ClassMetadata md) {
        ClassMetadata result = md;
        SimpleCache<String, ClassMetadata> cache = getCacheFor(loader);
        ClassMetadata current = cache.putIfAbsent(key, md);
        if (current != null) {
            result = current;
        }
        return result;
    }

    /**
     * Returns metadata for the class, fully loaded.
     */
    public final ClassDescriptor loadClassInfo(String clazz, ClassLoader loader) {
        return loadClassMetadata(clazz, loader, true);
    }

    /**
     * Returns metadata for the class. If the class cannot be resolved, the
     * missing class marker is returned. Full loading is requested.
     *
     * @param name
     * @param loader
     * @return
     */
    public final ClassMetadata loadClassMetadata(String name,
                                                 ClassLoader loader) {
        return loadClassMetadata(name, loader, true);
    }

    /**
     * Returns metadata for the class. If the class cannot be resolved, the
     * missing class marker is returned.
     *
     * @param name
     * @param loader
     * @param fullLoad
     * @return
     */
    public final ClassMetadata loadClassMetadata(String name,
                                                 ClassLoader loader,
                                                 boolean fullLoad) {

        MetadataProvider mdp;
        if (strings[3].length() > 0 && name.endsWith(strings[3])) {
            mdp = new ArrayMetadataProvider(
                    name.substring(0, name.length() - 2),
                    loader, fullLoad);
        } else {
            mdp = new NamedClassMetadataProvider(this, name,
                    loader, fullLoad);
        }

        return resolveMetadata(mdp);
    }

    /**
     * Returns metadata for an ASM class node.
     */
    public final ClassDescriptor transformObject(Object obj,
                                                 ClassLoader loader) {
        ClassLoader cLoader = loader;
        MetadataProvider mdp = new ClassNodeMetadataProvider((ClassNode) obj, cLoader);

        return resolveMetadata(mdp);
    }

    /**
     * Returns metadata for an object or array type. If the class does not
     * exist, a missing class marker is returned. Other types give null.
     *
     * @param type
     * @param loader
     * @return
     */
    public final ClassMetadata lookup(Type type, ClassLoader loader) {
        if (type.getSort() == Type.OBJECT) {
            return resolveMetadata(new NamedClassMetadataProvider(this, type
                    .getClassName(), loader));
        }

        if (type.getSort() == Type.ARRAY) {
            String cn = type.getClassName();
            return resolveMetadata(new ArrayMetadataProvider(cn.substring(
                    0, cn.length() - 2), loader));
        }
        return null;
    }

    /**
     * Returns metadata for a loaded class.
     *
     * @param clazz
     * @return
     */
    public final ClassMetadata loadClassMetadata(Class<?> clazz) {
        return resolveMetadata(new ClassObjectMetadataProvider(clazz));
    }

    /**
     * Returns metadata for a class and its provided byte code.
     *
     * @param clazz
     * @param byteCode
     * @return
     */
    public final ClassMetadata transformClass(Class<?> clazz, byte[] byteCode) {
        return resolveMetadata(new ClassObjectMetadataProvider(clazz, byteCode));
    }

    /**
     * Returns metadata for a class built from the provided byte code.
     *
     * @param loader
     * @param className
     * @param byteCode
     * @return
     */
    public final ClassMetadata transformClassBytes(String className,
                                                   byte[] byteCode,
                                                   ClassLoader loader) {
        return resolveMetadata(new ClassBytesMetadataProvider(className, byteCode, loader));
    }


    /**
     * Returns metadata for a class described by its name, super class,
     * interfaces, flags and methods.
     *
     * @param name
     * @param superName
     * @param interfaces
     * @param flags
     * @param methods
     * @param loader
     * @return
     */
    public final ClassMetadata createClassMetadata(String name,
                                                   String superName,
                                                   String[] interfaces,
                                                   int flags,
                                                   Collection<MemberSignature> methods,
                                                   ClassLoader loader) {
        return resolveMetadata(
                new DeclaredClassMetadataProvider(name,
                        superName, interfaces, flags, methods, loader));
    }

    /**
     * Looks up a class by name through the class loader hierarchy, parents
     * first. The result could be null. Names are recorded while tracing.
     *
     * @param name
     * @param loader
     * @return
     */
    @SuppressWarnings("unchecked")
    private final Class<?> loadClass(String name,
                                     ClassLoader loader) {
        Class result = null;

        if (tracedNames != null) { /* tracing */
            tracedNames.add(name);
        }

        if (name.startsWith(strings[12])) {
            // names with this prefix use the bootstrap lookup
            loader = null;
        }

        if (loader != null) {
            result = loadClass(name, loader.getParent());
        }

        if (result == null) {
            try {
                if (loader != null) {
                    if (findLoadedClassMethod == null) {
                        findLoadedClassMethod = ClassLoader.class
                                .getDeclaredMethod(strings[10], String.class);
                        findLoadedClassMethod.setAccessible(true);
                    }

                    result = (Class<?>) findLoadedClassMethod
                            .invoke(loader, name);
                    if (AgentFlags.debugFlag) {
                        result = findClassByName(name);
                    }
                } else {
                    // bootstrap
                    result = findClassByName(name);
                }
            } catch (Throwable e) {
                LOG.error(
                        strings[11] + e
                                .toString() + strings[9] + name, e);
            }
        }

        if (result == null) {
            ++missingClassCount;
        }

        return result;
    }

    /**
     * Attempts to load the class by name through the instrumentation
     * service. Returns null when the class is not found.
     *
     * @param name
     * @return
     */
    @SuppressWarnings("unchecked")
    private final Class<?> findClassByName(String name) {
        Class<?> result = null;
        try {
            result = instrumentation.getTransformationTracer().resolveClass(name);
        } catch (ClassNotFoundException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(e.toString() + strings[6] + name, e);
            }
        }
        return result;
    }

    /**
     * Attempts to load a class resource identified by name. The resource
     * lookup is performed recursively, parents first, starting with the
     * bootstrap loader resources at the top of the hierarchy.
     *
     * @param name
     * @param loader
     * @return
     */
    final ClassLookupResult lookupClassResource(
            String name, ClassLoader loader) {

        ClassLookupResult result = null;

        if (name.startsWith(strings[13])) {
            // names with this prefix use the bootstrap lookup
            loader = null;
        }

        // try the parent loader first
        if (loader != null) {
            result = lookupClassResource(name, loader.getParent());
        }

        // try the current loader
        if (result == null) {
            if (loader != null) {
                if (shouldScanLoader(loader)) {

                    ClassPathResourceLocator locator = getResourceLocator(loader);
                    long startMillis = System.currentTimeMillis();
                    InputStream stream = locator.getResourceAsStream(name);
                    if (stream != null) {
                        result = new ClassLookupResult(loader, stream);
                        ++resourceReadCount;
                        long elapsed = System.currentTimeMillis() - startMillis;
                        if (statistics() != null) {
                            statistics.incrementTimeToReadClassFiles(elapsed);
                        }
                    }
                    if (AgentFlags.debugFlag) {
                        result = lookupBootstrapResource(name);
                    }
                }
            } else {
                // bootstrap
                result = lookupBootstrapResource(name);
            }
        }

        if (result == null) {
            ++noResourceCount;
        }

        return result;
    }

    /**
     * Fetches a cached locator for the provided loader. If none is found,
     * then creates one.
     *
     * @param loader
     * @return
     */
    private ClassPathResourceLocator getResourceLocator(ClassLoader loader) {
        ClassPathResourceLocator locator = resourceLocators.get(loader);
        if (locator == null) {
            locator = new ClassPathResourceLocator(loader, LOG);
            ClassPathResourceLocator result = resourceLocators
                    .putIfAbsent(loader, locator);
            if (result != null) {
                locator = result;
            }
        }
        return locator;
    }

    /**
     * Looks the resource up in the bootstrap resources of the agent class
     * loader.
     *
     * @param name
     * @return
     */
    private final ClassLookupResult lookupBootstrapResource(String name) {
        ClassLookupResult result = null;
        try {
            ClassLoader bootLoader = bootClass ? JavaAgentBootExtension
                    .getInstance().getJavaAgentClassLoader() : getClass()
                    .getClassLoader();
            if (bootLoader instanceof IAgentClassLoader) {
                InputStream stream = ((IAgentClassLoader) bootLoader)
                        .getBootstrapResource(name);
                if (stream != null) {
                    result = new ClassLookupResult(null, stream);
                    ++resourceReadCount;
                }
            }
        } catch (Throwable e) {
            LOG.error(strings[11] + e
                    .toString() + strings[24]
                    + name);
            LOG.error(e);
        }
        return result;
    }

    public void run() {
        boolean debugFlag = AgentFlags.debugFlag;

        long startMillis = System.currentTimeMillis();
        cachesByLoader.purge();
        long elapsedMillis = System.currentTimeMillis() - startMillis;

        if (statistics() != null) {
            statistics.incrementTimeToPurgeMetaData(elapsedMillis);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(strings[30] + Integer.toString(traceCount));
            LOG.debug(strings[29]
                    + Integer.toString(resourceReadCount));
            LOG.debug(strings[28]
                    + Integer.toString(missingClassCount));
            LOG.debug(strings[26]
                    + Integer.toString(noResourceCount));
            LOG.debug(strings[27] + Long.toString(totalTimeMillis));
            LOG.debug(strings[25]);
            LOG.debug(bootstrapCache.toString());
            for (SimpleCache<String, ClassMetadata> cache : cachesByLoader
                    .values()) {
                LOG.debug(cache);
                if (debugFlag) {
                    break;
                }
            }
        }
    }

    /**
     * Applies a custom eligibility test for entries
     *
     * @param key
     * @param value
     */
    public boolean accept(String key, ClassMetadata value) {
        return !value.isEnum();
    }

    /**
     * Turns tracing of looked-up class names on or off
     */
    public void setEnabled(boolean enable) {
        collecting = enable;
        if (!enable) {
            tracedNames = null;
            if (!AgentFlags.debugFlag) {
                // discard
                return;
            }
        }
        if (tracedNames == null) {
            tracedNames = new HashSet<String>();
        }
    }

    /**
     * Returns a copy of the traced class names, or null when tracing is off
     *
     * @return
     */
    public Set<String> getExcludedNames() {
        Set<String> result = null;
        if (tracedNames != null) {
            result = new HashSet<String>(tracedNames);
        }
        return result;
    }


    /**
     * Returns false for loaders that must not be scanned: while the
     * instrumentation is paused, loaders accepted by hasLoader, and loaders
     * whose class name matches an exclusion pattern.
     */
    private boolean shouldScanLoader(ClassLoader loader) {
        boolean debugFlag = AgentFlags.debugFlag;
        boolean result = true;

        if (instrumentation.isPaused()) {
            result = !hasLoader(loader);

            if (result == false && LOG.isDebugEnabled()) {
                LOG.debug(strings[4] + loader.toString()
                        + strings[5]);
            }
        }

        if (result) {
            // skip loaders whose class name matches an exclusion pattern
            String className = loader.getClass().getName();

            for (String excluded : excludedNames) {
                if (className.matches(excluded)) {
                    result = false;
                    if (!debugFlag) {
                        break;
                    }
                }
                if (debugFlag) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns a class loader that is a filter, or the first filtered loader in
     * the hierarchy
     *
     * @param loader
     * @return
     */
    private static ClassLoader findFilteredLoader(ClassLoader loader) {
        ClassLoader assigned = null;
        if (loader != null) {
            if (LoaderClassFilter.isFilterClass(loader.getClass())) {
                assigned = loader;
            } else {
                assigned = findFilteredLoader(loader.getParent());
            }
        }
        return assigned;
    }

    /**
     * Returns true if the first filter loader in the hierarchy of the given
     * loader exists and is eligible. The lookup result is cached per loader.
     */
    public boolean hasLoader(ClassLoader loader) {
        boolean result = false;
        if (loader != null) {

            if (loaderCache == null) {
                getLoaderCache();
            }
            Object value = loaderCache.get(loader);
            if (value == null) {
                // the marker value records that no filter loader was found
                value = findFilteredLoader(loader);
                if (value == null) {
                    value = noLoaderMarker;
                }
                loaderCache.put(loader, value);
            }
            if (value != noLoaderMarker) {
                result = isLoaderEligible((ClassLoader) value);
            }
        }

        return result;
    }

    /**
     * Instantiates the map when it does not exist yet.
     */
    private synchronized ReferenceHashMap<ClassLoader, Object> getLoaderCache() {
        if (loaderCache == null)
            loaderCache = new ReferenceMapBuilder<ClassLoader, Object>()
                    .keyReferenceType(ConcurrentReferenceHashMap.ReferenceType.WEAK)
                    .category(strings[8]).name(strings[18])
                    .build();
        return loaderCache;
    }

    /**
     * Reads the eligibility flag of the loader by reflection. Loaders whose
     * flag could not be read are remembered and report false.
     */
    public boolean isLoaderEligible(ClassLoader loader) {

        Boolean value;
        boolean result = false;

        getEligibilityCache();
        value = eligibilityCache.get(loader);
        if (value != null && value) {
            return result;
        }

        try {
            value = (Boolean) ReflectionUtil.getFieldInClass(loader.getClass(),
                    loader, strings[23], true);
            if (value != null) {
                result = value;
            }
        } catch (ReflectionException e) {
            // remember the failure so the lookup is not repeated
            LOG.error(e.toString() + strings[22]
                    + loader.toString(), e);
            eligibilityCache.put(loader, Boolean.TRUE);
        }

        return result;
    }


    /**
     * Instantiates the map when it does not exist yet.
     */
    private synchronized ReferenceHashMap<ClassLoader, Boolean> getEligibilityCache() {
        if (eligibilityCache == null) {
            ReferenceMapBuilder<ClassLoader, Boolean> omap =
                    new ReferenceMapBuilder<ClassLoader, Boolean>();
            eligibilityCache = omap
                    .category(strings[8]).name(strings[7])
                    .build();
        }
        return eligibilityCache;
    }

    /**
     * Returns the instrumentation service provider for the {@link BciEngineHook} hook.
     * @return the instrumentation service provider
     */
    public InstrumentationService getEngineHost() {
        return instrumentation;
    }

    /**
     * Returns or instantiates a missing metadata instance
     *
     * @return
     */
    private static ClassMetadata missingMetadata() {
        if (missingMetadataEntry == null) {
            missingMetadataEntry = new ClassMetadata("",
                    strings[19].length() == 0 ? null : strings[19],
                    new String[0], 0, null, null);
            missingMetadataEntry.setFlagged(true);
        }
        return missingMetadataEntry;
    }

    /**
     * Loads the class loader name patterns excluded from scanning
     */
    private void initExclusions() {

        boolean debugFlag = AgentFlags.debugFlag;
        excludedNames = new ArrayList<String>();

        String confStr =
                SystemInfo.getSystemProperty(strings[21]);
        if (!StringConfigParser.isEmpty(confStr)) {

            List<String> conf = StringConfigParser.splitToList(confStr);
            excludedNames.addAll(conf);
        }

        // load default values when none are configured
        if (excludedNames.size() == 0) {
            for (String name : ClassInfoFactory.defaultExcludedLoaders) {
                excludedNames.add(name);
                if (debugFlag) {
                    break;
                }
            }
        }
    }

    private AgentStatistics statistics() {
        if (statistics == null) {
            statistics = instrumentation.getStatistics();
        }
        return statistics;
    }

    /**
     * Gives other classes of this package access to loadClass.
     *
     * @param clazz
     * @param name
     * @param loader
     */
    static Class loadClassFrom(ClassInfoFactory clazz, String name,
                               ClassLoader loader) {
        return clazz.loadClass(name, loader);
    }

    private static char[] decodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    private static String decodeChars(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
