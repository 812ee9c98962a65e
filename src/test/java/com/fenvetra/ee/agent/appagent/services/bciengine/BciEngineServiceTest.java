/*
 * Exercises the bytecode instrumentation engine end to end inside one JVM. startBootSide wires the
 * boot-side singletons. startEngine builds the engine on a service context of map-driven proxies
 * and captures the transformer it installs. loadThrough defines a class in a private loader from
 * bytes run through that transformer or given directly. Interceptors append each begin and end to
 * the static calls list, and the tests clear it before running instrumented copies of Target and
 * then check it entry by entry. The proxied Instrumentation supplies the classes the engine sees
 * as loaded from loaded and collects requested redefinitions in redefined.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorDispatchTest;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MetricsSink;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.agent.util.AgentLogger3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class BciEngineServiceTest {

    /**
     * Each entry is a four-slot array: phase, method, a value (invoked object or return value),
     * then parameters, exception or payload. The list is synchronized because instrumented code
     * may call the interceptors from any thread.
     */
    static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
    /**
     * Returned by the proxied getAllLoadedClasses; tests fill it before asking the engine to
     * reinstrument classes that are already loaded.
     */
    static final List<Class<?>> loaded = new ArrayList<Class<?>>();
    /**
     * Appended to by the proxied redefineClasses, so the bytes a redefinition would install can be
     * loaded and run separately.
     */
    static final List<java.lang.instrument.ClassDefinition> redefined = new ArrayList<java.lang.instrument.ClassDefinition>();

    /**
     * For begin, the third and fourth slots hold the invoked object and the parameters; for end,
     * they hold the return value and the exception.
     */
    public static class Recorder extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) {
            calls.add(new Object[]{"begin", env.getMethodName(), env.getInvokedObject(), env.getParams()});
        }

        public void onMethodEnd(MethodExecutionEnvironment env) {
            calls.add(new Object[]{"end", env.getMethodName(), env.getReturnValue(), env.getException()});
        }
    }

    /**
     * The object returned from begin is expected back as the payload argument at end; that is why
     * the test checks for "payload" there.
     */
    public static class FastRecorder extends AFastMethodInterceptor {
        public Object onMethodBegin(Object invoked, String className, String methodName, Object[] params, int traceId) {
            calls.add(new Object[]{"fast begin", className + "." + methodName, invoked, params});
            return "payload";
        }

        public void onMethodEnd(Object invoked, Object returned, String className, String methodName, Object[] params,
                                Throwable exception, Object payload, int traceId) {
            calls.add(new Object[]{"fast end", className + "." + methodName, returned, payload});
        }
    }

    /**
     * Holds one method of each kind: an instance method with a long return, a static method, a
     * method that throws, and a method no rule selects.
     */
    public static class Target {
        public long add(int a, long b) {
            return a + b;
        }

        public static String greet(String name) {
            return "hi " + name;
        }

        public int fail(String message) {
            // Any non-empty message throws; only an empty one returns 0.
            if (message.length() > 0) {
                throw new IllegalStateException(message);
            }
            return 0;
        }

        public void untouched() {
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, InvocationHandler handler) {
        // Uses the interface's own class loader, so the proxy class can see the interface it
        // implements.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** What a stand-in answers when it has nothing to say: false, 0 or null. */
    public static Object none(Class<?> type) {
        // A proxy must not return null for a primitive return type, since unboxing it would throw
        // NullPointerException. Only boolean, int and long are covered here; every other type gets
        // null.
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        return type == long.class ? (Object) 0L : null;
    }

    /** A stand-in answering by method name, an InvocationHandler answer being called; equal only to itself. */
    public static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        // Answers are looked up in this order: a handler entry, then a fixed value, then
        // identity-based equals and hashCode, then the type default from none.
        return fake(type, new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                Object a = answers.get(m.getName());
                // An InvocationHandler entry is run rather than returned, so a test can capture
                // arguments or compute an answer. Whatever it throws is wrapped in
                // RuntimeException.
                if (a instanceof InvocationHandler) {
                    try {
                        return ((InvocationHandler) a).invoke(p, m, args);
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
                // A map entry holding null cannot be told apart from a missing one, so it falls
                // through to the defaults below.
                if (a != null) {
                    return a;
                }
                if (m.getName().equals("equals")) {
                    return p == args[0];
                }
                // Uses the identity hash so that hashCode stays consistent with the identity-based
                // equals above.
                if (m.getName().equals("hashCode")) {
                    return System.identityHashCode(p);
                }
                return none(m.getReturnType());
            }
        });
    }

    /** A log writer that drops everything. */
    public static AgentLogger3 quietLog() {
        return proxy(AgentLogger3.class, new HashMap<String, Object>());
    }

    /**
     * With no given bytes, the transformer produces them.
     */
    static Class<?> loadThrough(final ClassFileTransformer transformer, final Class<?> original) throws Exception {
        return loadThrough(transformer, original, null);
    }

    /** Defines the class in a fresh loader from the given bytes, or from its class file passed through the transformer. */
    public static Class<?> loadThrough(final ClassFileTransformer transformer, final Class<?> original, final byte[] given) throws Exception {
        final String name = original.getName();
        // The loader delegates every name but the one class, so the rewritten copy links against
        // the parent's classes yet is a distinct Class from original.
        ClassLoader loader = new ClassLoader(original.getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try {
                    // The transformer receives null for classBeingRedefined and the protection
                    // domain, as it would when a class is defined for the first time.
                    byte[] bytes = given != null ? given
                            : transformer.transform(this, n.replace('.', '/'), null, null, classFile(original));
                    // A transformer returning null means it left the class alone. The resulting
                    // AssertionFailedError is an Error, not an Exception, so it escapes the catch
                    // below unwrapped.
                    assertNotNull(bytes, "class not rewritten");
                    return defineClass(n, bytes, 0, bytes.length);
                } catch (Exception e) {
                    // Any other failure, such as a transformer exception or a defineClass
                    // VerifyError, surfaces as ClassNotFoundException with the cause attached.
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        return loader.loadClass(name);
    }

    public static byte[] classFile(Class<?> c) throws java.io.IOException {
        return classFile(c.getClassLoader(), c.getName());
    }

    public static byte[] classFile(ClassLoader loader, String name) throws java.io.IOException {
        // Reads the class file as a resource of its loader; try-with-resources closes the stream.
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Must run before an engine is built. The boot extension is a process-wide singleton, so each
     * call replaces the agent and provider set by an earlier test.
     */
    public static void startBootSide() throws Exception {
        SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
        // A single scheduler service fills both constructor roles; startEngine later hands the
        // same one to the engine through ConfigurationHolder.getScheduler.
        ConfigurationHolder.setDelegate(new AgentConfiguration(scheduler, scheduler));
        InterceptorDispatchTest.plugInBootFacades();
        Map<String, Object> kernel = new HashMap<String, Object>();
        kernel.put("getInstallDir", agentDir().toString());
        Map<String, Object> core = new HashMap<String, Object>();
        core.put("getKernel", proxy(IKernel.class, kernel));
        JavaAgentBootExtension.getInstance().setJavaAgent(proxy(AgentCore.class, core));
        Map<String, Object> transactions = new HashMap<String, Object>();
        // Integer.MAX_VALUE is the largest value the int-returning getReentryDepth can report.
        transactions.put("getReentryDepth", Integer.MAX_VALUE);
        Map<String, Object> agent = new HashMap<String, Object>();
        agent.put("getTransactionContext", proxy(TransactionContext.class, transactions));
        JavaAgentBootExtension.getInstance().setBootServiceProvider(proxy(AgentKernel.class, agent));
    }

    /** A directory holding an agent jar whose manifest allows redefinition, as the agent's install directory. */
    static java.io.File agentDir() throws Exception {
        java.io.File dir = Files.createTempDirectory("agent").toFile();
        java.util.jar.Manifest mf = new java.util.jar.Manifest();
        mf.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Premain-Class", "Agent");
        mf.getMainAttributes().putValue("Can-Redefine-Classes", "true");
        new java.util.jar.JarOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "agent.jar")), mf).close();
        return dir;
    }

    /** Starts the engine the way the kernel does; the transformer it installed is its getBciConfig(). */
    static BciEngineService startEngine() throws Exception {
        startBootSide();
        BciEngineService engine = new BciEngineService();
        final List<ClassFileTransformer> installed = new ArrayList<ClassFileTransformer>();
        Map<String, Object> inst = new HashMap<String, Object>();
        // Records the transformer instead of registering it with a JVM, so tests call transform
        // themselves through loadThrough.
        inst.put("addTransformer", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                installed.add((ClassFileTransformer) args[0]);
                return null;
            }
        });
        inst.put("getAllLoadedClasses", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                return loaded.toArray(new Class<?>[0]);
            }
        });
        // Both capability checks say yes, so the engine attempts redefinition instead of skipping
        // loaded classes.
        inst.put("isRedefineClassesSupported", Boolean.TRUE);
        inst.put("isModifiableClass", Boolean.TRUE);
        inst.put("redefineClasses", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                redefined.addAll(Arrays.asList((java.lang.instrument.ClassDefinition[]) args[0]));
                return null;
            }
        });
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("getLogsDir", Files.createTempDirectory("bci").toString());
        env.put("getConfigManager", proxy(IConfigManager.class, new HashMap<String, Object>()));
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("getInstrumentation", proxy(Instrumentation.class, inst));
        // getEnvironment and getKernel read the same answers but are separate proxies, so they are
        // not equal to each other.
        ctx.put("getEnvironment", proxy(IKernel.class, env));
        ctx.put("getKernel", proxy(IKernel.class, env));
        ctx.put("getScheduler", ConfigurationHolder.getScheduler());
        ctx.put("getAgentContext", proxy(AgentContext.class, new HashMap<String, Object>()));
        // The instance is discarded, so only what its constructor does matters here.
        new TestKernel();
        engine.setServiceContext(proxy(InstrumentationServiceContext.class, ctx));
        engine.configure(new ConfigData(new HashMap<String, String>(), Collections.emptyList()));
        assertEquals(1, installed.size());
        assertSame(engine.getBciConfig(), installed.get(0));
        return engine;
    }

    static InstrumentationRule rule(String method) {
        return rule(method, Recorder.class);
    }

    static InstrumentationRule rule(String method, Class<? extends AMethodInterceptor> interceptor) {
        // Matches the class Target by its full name and a single method name; each call builds a
        // new rule.
        FilterConfig match = BciMatchFactory.createMatch(POJOMatchType.MATCHES_CLASS, Target.class.getName(), method,
                null, false, null, Logger.getLogger(BciEngineServiceTest.class));
        return new InstrumentationRule(match, interceptor);
    }

    @Test
    void ruleSelectsMethodsOfLoadedClassAndTheirInterceptorRunsAtBeginAndEnd() throws Exception {
        // The rules are added after the engine starts and before Target is loaded, so the first
        // transform already sees all three.
        BciEngineService engine = startEngine();
        ClassFileTransformer transformer = engine.getBciConfig();
        engine.getTransformState().addSpec(rule("add"));
        engine.getTransformState().addSpec(rule("greet"));
        engine.getTransformState().addSpec(rule("fail"));
        calls.clear();

        Class<?> c = loadThrough(transformer, Target.class);
        Object target = c.newInstance();
        // 2 + 40 gives 42, and the interceptor records the same value as the return value at end.
        assertEquals(42L, c.getMethod("add", int.class, long.class).invoke(target, 2, 40L));
        assertEquals("hi bob", c.getMethod("greet", String.class).invoke(null, "bob"));
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> c.getMethod("fail", String.class).invoke(target, "boom"));
        c.getMethod("untouched").invoke(target);

        // Two entries for each of add, greet and fail give six; untouched has no rule and adds
        // none.
        assertEquals(6, calls.size());
        assertCall(calls.get(0), "begin", "add", target);
        assertEquals(Arrays.asList(2, 40L), Arrays.asList((Object[]) calls.get(0)[3]));
        assertCall(calls.get(1), "end", "add", 42L);
        assertEquals(null, calls.get(1)[3]);
        // greet is static, so the invoked object recorded is null.
        assertCall(calls.get(2), "begin", "greet", null);
        assertCall(calls.get(3), "end", "greet", "hi bob");
        assertCall(calls.get(4), "begin", "fail", target);
        // A method that throws reports a null return value; the exception slot then holds the very
        // object the caller received as the cause.
        assertCall(calls.get(5), "end", "fail", null);
        assertSame(thrown.getCause(), calls.get(5)[3]);
        // The copy is tracked by its name together with the private loader that defined it.
        assertTrue(engine.getTransformState().isLoaded(c.getName(), c.getClassLoader()));
    }

    @Test
    void classesNoRuleSelectsAreLeftAsTheyAre() throws Exception {
        BciEngineService engine = startEngine();
        ClassFileTransformer transformer = engine.getBciConfig();
        engine.getTransformState().addSpec(rule("noSuchMethod"));
        // Returning null is the ClassFileTransformer signal for leaving the class unchanged.
        assertEquals(null, transformer.transform(getClass().getClassLoader(), Target.class.getName().replace('.', '/'),
                null, null, classFile(Target.class)));
    }

    @Test
    void ruleAddedLaterReinstrumentsLoadedClassThroughTheRedefiner() throws Exception {
        BciEngineService engine = startEngine();
        // Given bytes bypass the transformer, so plain is loaded without any hooks, standing for a
        // class loaded before the rule existed.
        Class<?> plain = loadThrough(engine.getBciConfig(), Target.class, classFile(Target.class));
        loaded.clear();
        loaded.add(plain);
        redefined.clear();

        // The rule is only reported and registered; applyChanges is expected to find plain through
        // getAllLoadedClasses and redefine it.
        MatchRuleProcessor processor = new MatchRuleProcessor(Logger.getLogger(BciEngineServiceTest.class), engine);
        processor.reportAndRegister(rule("add"));
        assertTrue(processor.applyChanges());

        assertEquals(1, redefined.size());
        assertSame(plain, redefined.get(0).getDefinitionClass());
        calls.clear();
        // The proxied redefineClasses never changes plain, so the redefined bytes are loaded into
        // a fresh loader to run them.
        Class<?> c = loadThrough(null, Target.class, redefined.get(0).getDefinitionClassFile());
        // The JVM's class redefinition cannot add fields, so the woven code has to manage with the
        // fields the class already had.
        assertEquals(plain.getDeclaredFields().length, c.getDeclaredFields().length, "a redefinition adds no field");
        Object target = c.newInstance();
        // 2 + 3 gives 5, recorded as the return value at end.
        assertEquals(5L, c.getMethod("add", int.class, long.class).invoke(target, 2, 3L));
        assertEquals(2, calls.size());
        assertCall(calls.get(0), "begin", "add", target);
        assertCall(calls.get(1), "end", "add", 5L);
    }

    @Test
    void fastInterceptorIsCalledByItsIdWithTheBeginPayloadAtTheEnd() throws Exception {
        BciEngineService engine = startEngine();
        engine.getTransformState().addSpec(rule("add", FastRecorder.class));
        calls.clear();
        Class<?> c = loadThrough(engine.getBciConfig(), Target.class);
        Object target = c.newInstance();
        // 3 + 4 gives 7. The fast path passes the class and method names separately, and the
        // recorder joins them with a dot.
        assertEquals(7L, c.getMethod("add", int.class, long.class).invoke(target, 3, 4L));
        assertEquals(2, calls.size());
        assertCall(calls.get(0), "fast begin", Target.class.getName() + ".add", target);
        assertEquals(Arrays.asList(3, 4L), Arrays.asList((Object[]) calls.get(0)[3]));
        assertCall(calls.get(1), "fast end", Target.class.getName() + ".add", 7L);
        assertEquals("payload", calls.get(1)[3]);
    }

    @Test
    void metricsCollectorIsMadeOnceWhileCollectionIsOn() throws Exception {
        BciEngineService engine = startEngine();
        // the collection switch's property name is a hidden string, so it is read under ""
        engine.configure(new ConfigData(Collections.singletonMap("", "true"), Collections.emptyList()));
        // Two reads returning the same instance show that the collector is created once and then
        // kept.
        MetricsSink metrics = engine.getMetrics();
        assertTrue(metrics instanceof DefaultBciConfig);
        assertSame(metrics, engine.getMetrics());
    }

    @Test
    void aBatchThatEndsBeforeItsHandleIsSetIsCancelledByItsNextRun() {
        final List<Boolean> cancels = new ArrayList<Boolean>();
        // Every cancel call records its boolean argument.
        final ScheduledHandle handle = proxy(ScheduledHandle.class,
                Collections.<String, Object>singletonMap("cancel", (InvocationHandler) (p, m, a) -> cancels.add((Boolean) a[0])));
        // the scheduler runs the first batch at once, before it hands out the handle
        Scheduler scheduler = proxy(Scheduler.class, Collections.<String, Object>singletonMap("scheduleWithFixedDelay",
                (InvocationHandler) (p, m, a) -> {
                    ((Runnable) a[0]).run();
                    return handle;
                }));
        // An empty class array means the batch has nothing to process, so its first run already
        // ends it.
        ClassBatchTask batch = new ClassBatchTask(new Class<?>[0], scheduler, null, null, 10);
        batch.schedule(0, 100);
        // The first run happened before any handle existed, so it had nothing to cancel.
        assertTrue(cancels.isEmpty());
        // The second run now has the handle and cancels it once, with false.
        batch.run();
        assertEquals(Arrays.asList(false), cancels);
    }

    @Test
    void aNameRegisteredForBootstrapLookupsOutlivesTheCachesExpiry() throws Exception {
        TransformationTracer tracer = startEngine().getTransformationTracer();
        tracer.registerName(Target.class.getName());
        // five idle minutes have passed
        java.lang.reflect.Field lastAccess = TransformationTracer.class.getDeclaredField("lastAccessTime");
        lastAccess.setAccessible(true);
        // A last-access time of 0 makes the tracer's cache look idle for as long as the clock has
        // run.
        lastAccess.setLong(tracer, 0L);
        tracer.expireCache();
        // The registered name must still resolve to the same Class after the cache has expired.
        assertSame(Target.class, tracer.resolveClass(Target.class.getName()));
    }

    static class Tracking extends TrackingMethodInterceptor {
        public Object onMethodBeginTracked(Object invokedOn, String className, String methodName, Object[] params, int index) {
            return "begun";
        }

        public void onMethodEndTracked(Object invokedOn, Object returned, String className, String methodName,
                Object[] params, Throwable exception, Object token, int index) {
        }
    }

    @Test
    void aTrackingHookThatFiresBeforeTheKernelIsThereLeavesTheCallAlone() {
        JavaAgentBootExtension.getInstance().setBootServiceProvider(null);
        Tracking hook = new Tracking();
        assertEquals("begun", hook.onMethodBegin(this, "C", "m", new Object[0], 1));
        hook.onMethodEnd(this, null, "C", "m", new Object[0], null, "begun", 1);
    }

    static class TestKernel extends com.fenvetra.ee.agent.appagent.kernel.spi.ExitCallProvider {
        public com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType getCurrentExitPointType() {
            return null;
        }

        public void setInstrumentationManager(Object manager, boolean enabled) {
        }

        /**
         * Every log writer the engine asks for drops its output, so tests write no log files.
         */
        public AgentLogger3 createLogWriter(String logsDir, String fileName) {
            return quietLog();
        }
    }

    /**
     * Compares only the first three slots; each test checks the fourth itself where it matters.
     */
    private static void assertCall(Object[] call, String phase, String method, Object value) {
        assertEquals(phase, call[0]);
        assertEquals(method, call[1]);
        assertEquals(value, call[2]);
    }
}
