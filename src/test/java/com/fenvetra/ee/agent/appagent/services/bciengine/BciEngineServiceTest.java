package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.MethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerServiceImpl;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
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

class BciEngineServiceTest {

    static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    public static class Recorder extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) {
            calls.add(new Object[]{"begin", env.getMethodName(), env.getInvokedObject(), env.getParams()});
        }

        public void onMethodEnd(MethodExecutionEnvironment env) {
            calls.add(new Object[]{"end", env.getMethodName(), env.getReturnValue(), env.getException()});
        }
    }

    public static class Target {
        public long add(int a, long b) {
            return a + b;
        }

        public static String greet(String name) {
            return "hi " + name;
        }

        public int fail(String message) {
            if (message.length() > 0) {
                throw new IllegalStateException(message);
            }
            return 0;
        }

        public void untouched() {
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(BciEngineServiceTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                        Object a = answers.get(m.getName());
                        if (a instanceof InvocationHandler) {
                            try {
                                return ((InvocationHandler) a).invoke(p, m, args);
                            } catch (Throwable t) {
                                throw new RuntimeException(t);
                            }
                        }
                        if (a != null) {
                            return a;
                        }
                        Class<?> r = m.getReturnType();
                        if (r == boolean.class) {
                            return Boolean.FALSE;
                        }
                        if (r == int.class) {
                            return 0;
                        }
                        if (r == long.class) {
                            return 0L;
                        }
                        return null;
                    }
                });
    }

    static Class<?> loadThrough(final ClassFileTransformer transformer, final Class<?> original) throws Exception {
        final String name = original.getName();
        ClassLoader loader = new ClassLoader(original.getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try {
                    InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int k; (k = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, k);
                    }
                    byte[] bytes = transformer.transform(this, n.replace('.', '/'), null, null, out.toByteArray());
                    assertNotNull(bytes, "class not rewritten");
                    return defineClass(n, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        return loader.loadClass(name);
    }

    static void startBootSide() throws Exception {
        SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
        ConfigurationHolder.setDelegate(new AgentConfiguration(scheduler, scheduler));
        InterceptorClassRegistryBoot.setRegisteredImplementation(new InterceptorClassRegistry());
        BaseMethodInterceptorDelegatorBoot.setMethodDelegatorClass(MethodInterceptorDelegatorImpl.class);
        Map<String, Object> kernel = new HashMap<String, Object>();
        Map<String, Object> core = new HashMap<String, Object>();
        core.put("getKernel", proxy(IKernel.class, kernel));
        JavaAgentBootExtension.getInstance().setJavaAgent(proxy(AgentCore.class, core));
    }

    /** Starts the engine the way the kernel does and returns the transformer it installed. */
    static ClassFileTransformer startEngine(BciEngineService engine) throws Exception {
        startBootSide();
        final List<ClassFileTransformer> installed = new ArrayList<ClassFileTransformer>();
        Map<String, Object> inst = new HashMap<String, Object>();
        inst.put("addTransformer", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                installed.add((ClassFileTransformer) args[0]);
                return null;
            }
        });
        inst.put("getAllLoadedClasses", new Class<?>[0]);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put("getLogsDir", Files.createTempDirectory("bci").toString());
        env.put("getConfigManager", proxy(IConfigManager.class, new HashMap<String, Object>()));
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("getInstrumentation", proxy(Instrumentation.class, inst));
        ctx.put("getEnvironment", proxy(IKernel.class, env));
        ctx.put("getKernel", proxy(IKernel.class, env));
        ctx.put("getScheduler", ConfigurationHolder.getScheduler());
        new TestKernel();
        engine.setServiceContext(proxy(InstrumentationServiceContext.class, ctx));
        engine.configure(new ConfigData(new HashMap<String, String>(), Collections.emptyList()));
        assertEquals(1, installed.size());
        assertSame(engine.getBciConfig(), installed.get(0));
        return installed.get(0);
    }

    static InstrumentationRule rule(String method) {
        FilterConfig match = BciMatchFactory.createMatch(POJOMatchType.MATCHES_CLASS, Target.class.getName(), method,
                null, false, null, Logger.getLogger(BciEngineServiceTest.class));
        return new InstrumentationRule(match, Recorder.class);
    }

    @Test
    void ruleSelectsMethodsOfLoadedClassAndTheirInterceptorRunsAtBeginAndEnd() throws Exception {
        BciEngineService engine = new BciEngineService();
        ClassFileTransformer transformer = startEngine(engine);
        engine.getTransformState().addSpec(rule("add"));
        engine.getTransformState().addSpec(rule("greet"));
        engine.getTransformState().addSpec(rule("fail"));
        calls.clear();

        Class<?> c = loadThrough(transformer, Target.class);
        Object target = c.newInstance();
        assertEquals(42L, c.getMethod("add", int.class, long.class).invoke(target, 2, 40L));
        assertEquals("hi bob", c.getMethod("greet", String.class).invoke(null, "bob"));
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> c.getMethod("fail", String.class).invoke(target, "boom"));
        c.getMethod("untouched").invoke(target);

        assertEquals(6, calls.size());
        assertCall(calls.get(0), "begin", "add", target);
        assertEquals(Arrays.asList(2, 40L), Arrays.asList((Object[]) calls.get(0)[3]));
        assertCall(calls.get(1), "end", "add", 42L);
        assertEquals(null, calls.get(1)[3]);
        assertCall(calls.get(2), "begin", "greet", null);
        assertCall(calls.get(3), "end", "greet", "hi bob");
        assertCall(calls.get(4), "begin", "fail", target);
        assertCall(calls.get(5), "end", "fail", null);
        assertSame(thrown.getCause(), calls.get(5)[3]);
        assertTrue(engine.getTransformState().isLoaded(c.getName(), c.getClassLoader()));
    }

    @Test
    void classesNoRuleSelectsAreLeftAsTheyAre() throws Exception {
        BciEngineService engine = new BciEngineService();
        ClassFileTransformer transformer = startEngine(engine);
        engine.getTransformState().addSpec(rule("noSuchMethod"));
        InputStream in = Target.class.getResourceAsStream("BciEngineServiceTest$Target.class");
        byte[] bytes = new byte[8192];
        int n = in.read(bytes);
        assertEquals(null, transformer.transform(getClass().getClassLoader(), Target.class.getName().replace('.', '/'),
                null, null, Arrays.copyOf(bytes, n)));
    }

    static class TestKernel extends com.fenvetra.ee.agent.appagent.kernel.spi.ExitCallProvider {
        public com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType getCurrentExitPointType() {
            return null;
        }

        public void setInstrumentationManager(Object manager, boolean enabled) {
        }
    }

    private static void assertCall(Object[] call, String phase, String method, Object value) {
        assertEquals(phase, call[0]);
        assertEquals(method, call[1]);
        assertEquals(value, call[2]);
    }
}
