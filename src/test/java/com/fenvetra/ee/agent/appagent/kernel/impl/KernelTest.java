/*
 * Tests Kernel started with three service class names, the middle one naming no class. A config
 * file in the install directory supplies properties keyed by the service's simple class name, and
 * Recording receives them with that prefix removed. Services get their context, configuration and
 * start in list order, allServicesStarted follows only after every start, and shutdown stops them
 * in reverse order. The kernel is registered as the boot extension's service provider for lookups
 * by name and type. The provider and the configuration delegate are cleared after each test, and
 * the log appenders the kernel adds to the root logger are removed after all tests.
 */
package com.fenvetra.ee.agent.appagent.kernel.impl;

import com.fenvetra.ee.agent.appagent.kernel.ServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The kernel's start: services created by class name, started in order, found by name and type.
 */
class KernelTest {
    /**
     * Static because the kernel creates the services itself from class names, so the test cannot
     * hand them a list. The list is synchronized so that adds from any thread are kept.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records each lifecycle call, and keeps its context so a test can reach the kernel's
     * scheduler.
     */
    public static class Recording implements AgentService {
        ServiceContext context;
        public String getName() { return "recording"; }
        public void setServiceContext(ServiceContext serviceContext) { context = serviceContext; events.add("recording.setServiceContext"); }
        public void configure(ConfigData configData) { events.add("recording.configure" + configData.getProperties()); }
        public void start() { events.add("recording.start"); }
        public void allServicesStarted() { events.add("recording.allServicesStarted"); }
        public void stop() { events.add("recording.stop"); }
    }

    /**
     * Also implements TransactionContext, which is how getTransactionMonitor can return it. Its
     * extra methods only return null or zero, and its context and configure calls record nothing.
     */
    public static class Monitor implements AgentService, TransactionContext {
        public String getName() { return "monitor"; }
        public void setServiceContext(ServiceContext serviceContext) { }
        public void configure(ConfigData configData) { }
        public void start() { events.add("monitor.start"); }
        public void allServicesStarted() { events.add("monitor.allServicesStarted"); }
        public void stop() { events.add("monitor.stop"); }
        public InstrumentationService getInstrumentationService() { return null; }
        public int getReentryDepth() { return 0; }
        public String getState() { return null; }
        public RequestScope getCurrentRequestScope() { return null; }
    }

    /**
     * Root-logger appenders present before any test ran, so only appenders added later are
     * removed.
     */
    private static List<Object> appendersBefore;

    @TempDir
    File installDir;
    private Kernel kernel;

    @BeforeEach
    void start() throws Exception {
        events.clear();
        // The property keys are prefixed with the simple class name. The Monitor key is written,
        // but Monitor records nothing from configure.
        FileWriter w = new FileWriter(new File(installDir, ConfigManager.CONFIG_FILE_NAME));
        w.write("Recording.greeting=hello\nMonitor.x=1\n");
        w.close();
        // The middle name has no class behind it; the test expects it to be skipped without
        // stopping the others.
        kernel = new Kernel(installDir.getPath(), null, new String[]{
                Recording.class.getName(), "com.fenvetra.example.NoSuchService", Monitor.class.getName()});
        // Makes the kernel the provider behind JavaAgentBootExtension; it is set back to null in
        // stop.
        JavaAgentBootExtension.getInstance().setBootServiceProvider(kernel);
        kernel.start();
    }

    @AfterEach
    void stop() {
        // Also runs after a test that has already shut the kernel down, so a second shutdown must
        // be tolerated.
        kernel.shutdown();
        JavaAgentBootExtension.getInstance().setBootServiceProvider(null);
        ConfigurationHolder.setDelegate(null);
    }

    @BeforeAll
    static void noteLogAppenders() {
        appendersBefore = Collections.list(Logger.getRootLogger().getAllAppenders());
    }

    @AfterAll
    static void removeTheKernelsLogAppender() {
        for (Object appender : Collections.list(Logger.getRootLogger().getAllAppenders())) {
            if (!appendersBefore.contains(appender)) {
                Logger.getRootLogger().removeAppender((Appender) appender);
            }
        }
    }

    @Test
    void servicesStartInOrderAndAMissingOneIsSkipped() {
        // Recording's three steps come before Monitor's start, and both allServicesStarted calls
        // come after every start. The missing class adds no events.
        assertEquals(Arrays.asList("recording.setServiceContext", "recording.configure{greeting=hello}", "recording.start",
                "monitor.start", "recording.allServicesStarted", "monitor.allServicesStarted"), events);
        assertTrue(kernel.getServiceRegistry().isRegistered());

        events.clear();
        kernel.shutdown();
        // Stop runs in reverse of start: Monitor first, then Recording.
        assertEquals(Arrays.asList("monitor.stop", "recording.stop"), events);
    }

    @Test
    void servicesAreFoundByNameAndType() {
        BootExtension ext = JavaAgentBootExtension.getInstance();
        AgentService recording = ServiceLocator.getService("recording", null);
        assertTrue(recording instanceof Recording);
        assertSame(recording, ext.getServiceForName("recording"));
        assertTrue(ext.getTransactionMonitor() instanceof Monitor);
        // An unknown name gives null rather than an exception.
        assertNull(ServiceLocator.getService("nothing", null));
        assertSame(recording, kernel.getServiceContext().getService(Recording.class));
    }

    @Test
    void servicesGetTheKernelsSchedulerWhichStopsWithTheKernel() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        Recording recording = (Recording) kernel.getService("recording");
        // Schedules a one-millisecond task on the scheduler from the service's context, then waits
        // up to 30 seconds for it to run.
        recording.context.getScheduler().schedule(new ScheduledTask() {
            public void run() { ran.countDown(); }
        }, 1, AgentTimeUnit.MILLISECONDS);
        assertTrue(ran.await(30, TimeUnit.SECONDS));

        // After the kernel's shutdown, that same scheduler must terminate within 30 seconds.
        kernel.shutdown();
        assertTrue(recording.context.getScheduler().awaitTermination(30, AgentTimeUnit.SECONDS));
    }
}
