package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BaseMethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastMethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.HotspotInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.LoggingCallProfiler;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.MethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentCore;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The agent's start: the JVM calls premain before the application's main.
 */
public class AgentEntryPoint {
    /** Package of the kernel's implementation, the classes the agent's class loader defines itself. */
    public static final String KERNEL_IMPL_PACKAGE = "com.fenvetra.ee.agent.appagent.kernel.impl.";
    /**
     * Loaded by name through the agent's loader, so this class never links to the implementation
     * directly.
     */
    private static final String AGENT_CORE_CLASS = KERNEL_IMPL_PACKAGE + "AgentCoreImpl";

    public static volatile boolean reTransformSupported;
    public static volatile boolean useASM501 = true;
    /**
     * True only while premain runs; the finally clears it even when the start fails.
     */
    private static volatile boolean inPreMain;

    public static boolean isInPreMain() {
        return inPreMain;
    }

    /**
     * @return the jars the start appended to the bootstrap class path (none: the agent's classes stay on the
     * application class path)
     */
    public static List<URL> getLibrariesAddedToBootClassPath() {
        return Collections.emptyList();
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // Set first, so code run during the start can tell it runs inside premain.
        inPreMain = true;
        try {
            // the delegators copy this flag when they initialise
            reTransformSupported = instrumentation.isRetransformClassesSupported();
            start(instrumentation);
        } catch (Throwable t) {
            System.err.println("Agent start failed, the application runs without it: " + t);
            t.printStackTrace();
        } finally {
            inPreMain = false;
        }
    }

    static AgentCore start(Instrumentation instrumentation) throws Exception {
        // The agent jar's own location; its directory is handed to the loader and to the core.
        URL agentJar = AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation();
        // new File(URI) decodes escapes such as %20 in the path, which URL.getPath would keep.
        String agentDir = new File(agentJar.toURI()).getParent();

        // the kernel's implementation is defined by the agent's loader; everything it uses comes from its parent
        AgentClassLoader.setClassNamePatterns(new String[]{"(?!" + Pattern.quote(KERNEL_IMPL_PACKAGE) + ").*"});
        AgentClassLoader agentLoader = AgentClassLoader.getAgentClassLoader(new URL[]{agentJar},
                AgentEntryPoint.class.getClassLoader(), agentDir);

        // the boot-side facades get their implementations before any instrumented code runs
        InterceptorClassRegistryBoot.setRegisteredImplementation(new InterceptorClassRegistry());
        FastInterceptorClassRegistryBoot.setRegisteredImplementation(new FastInterceptorClassRegistry());
        // A class, not an instance: each instrumented method gets its own delegator from
        // newMethodDelegator. Throws when the public (String[], int[]) constructor is missing.
        BaseMethodInterceptorDelegatorBoot.setMethodDelegatorClass(MethodInterceptorDelegatorImpl.class);
        BaseMethodInterceptorDelegatorBoot.setFastDelegator(new FastMethodInterceptorDelegatorImpl());
        BaseMethodInterceptorDelegatorBoot.setHotspotDelegator(new HotspotInterceptorDelegatorImpl());
        // LoggingCallProfiler records only while its logger is at debug level.
        BaseMethodInterceptorDelegatorImpl.registerDelegate(new LoggingCallProfiler());

        // the core hands itself and its kernel to the boot extension, KernelHolder and ServiceRegistry
        AgentCore core = (AgentCore) agentLoader.loadClass(AGENT_CORE_CLASS).newInstance();
        // The version comes from the jar manifest and is null when the manifest names none.
        core.initialize(agentDir, AgentEntryPoint.class.getPackage().getImplementationVersion(), instrumentation, null);
        core.getKernel().start();
        return core;
    }
}
