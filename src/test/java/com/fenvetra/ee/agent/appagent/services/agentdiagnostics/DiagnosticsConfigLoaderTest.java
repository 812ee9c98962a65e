/*
 * Tests DiagnosticsConfigLoader against proxies built with fake. The registry proxy records each
 * bound interceptor and returns its 1-based position as the id. The scheduler proxy records each
 * call and returns a handle whose every call counts as a cancellation. The kernel and context
 * proxies point at a temporary config file and a hits file. One test checks that a reload drops
 * rules the config no longer names, and that an unreadable config stops the loader and cancels its
 * flush task. The other checks that the tracking interceptor's counts are written busiest class
 * first.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchRuleProcessor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.fake;
import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.none;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticsConfigLoaderTest {
    @TempDir
    File dir;

    /**
     * The engine proxy returns this from getTransformState, so the test can see which rules the
     * loader has registered or removed.
     */
    private final InstrumentationManager rules = new InstrumentationManager(null, null, null);
    private final List<IFastMethodInterceptor> bound = new ArrayList<IFastMethodInterceptor>();
    private final List<Object[]> scheduled = new ArrayList<Object[]>();
    private final List<Object> cancelled = new ArrayList<Object>();
    private File config;
    private File hits;
    private DiagnosticsConfigLoader loader;

    @BeforeEach
    void setUp() throws Exception {
        config = new File(dir, "diagnostics.xml");
        Files.write(config.toPath(), "<diagnostics/>".getBytes(StandardCharsets.UTF_8));
        hits = new File(dir, "hits.log");

        // Binding appends to the list and returns the new size, so ids start at 1 and id n maps
        // back to element n - 1. Every other call gets a default value from none.
        FastInterceptorClassRegistryBoot.setRegisteredImplementation(fake(IFastInterceptorClassRegistry.class, (p, m, a) -> {
            if (m.getName().equals("bindFastInterceptorInstance")) {
                bound.add((IFastMethodInterceptor) a[0]);
                return bound.size();
            }
            if (m.getName().equals("getFastInterceptorInstance")) {
                return bound.get((Integer) a[0] - 1);
            }
            return none(m.getReturnType());
        }));
        // Any call on the handle counts as a cancellation; the bad-config test expects exactly
        // one.
        final ScheduledHandle handle = fake(ScheduledHandle.class, (p, m, a) -> cancelled.add(p));
        // The configuration's scheduling goes through this proxy, which records the method name
        // and arguments of every call.
        ConfigurationHolder.setDelegate(new AgentConfiguration(fake(Scheduler.class, (p, m, a) -> {
            scheduled.add(new Object[]{m.getName(), a});
            return handle;
        }), null));
        InstrumentationService engine = fake(InstrumentationService.class,
                (p, m, a) -> m.getName().equals("getTransformState") ? rules : none(m.getReturnType()));
        // getLogsDir answers with the hits file path, which is where the load task writes in the
        // second test.
        final IKernel kernel = fake(IKernel.class, (p, m, a) -> m.getName().equals("getLogsDir") ? hits.getPath() : null);
        // getAgentConfig returns the kernel proxy and getBaseDir the config file path; every other
        // call gets null.
        InstrumentationContext context = fake(InstrumentationContext.class, (p, m, a) ->
                m.getName().equals("getAgentConfig") ? kernel : m.getName().equals("getBaseDir") ? config.getPath() : null);
        loader = new DiagnosticsConfigLoader(engine, context);
    }

    @AfterEach
    void tearDown() {
        ConfigurationHolder.setDelegate(null);
        FastInterceptorClassRegistryBoot.setRegisteredImplementation(null);
    }

    @Test
    void aReloadRemovesTheRulesTheConfigNoLongerHasAndStopsOnABadConfig() throws Exception {
        // A rule reaches the specs only after it has been reported, applied and committed, in that
        // order.
        MatchRuleProcessor processor = DiagnosticsConfigLoader.getRuleProcessor(loader);
        InstrumentationRule rule = new InstrumentationRule(new ClassRule("org.acme.Cache"), MemoryTrackingInterceptor.class);
        processor.reportAndRegister(rule);
        processor.applyChanges();
        processor.commit();
        assertTrue(rules.getSpecs().contains(rule));

        // The config is an empty diagnostics element, so it names no rule and the reload removes
        // this one.
        new ConfigReloadTask(loader).run();
        assertFalse(rules.getSpecs().contains(rule), "removed: the config doesn't name it");
        assertEquals("scheduleRepeating", scheduled.get(scheduled.size() - 1)[0], "the flush task is scheduled");

        processor.reportAndRegister(rule);
        processor.applyChanges();
        processor.commit();
        assertTrue(rules.getSpecs().contains(rule), "added again");

        // With the file gone, the next reload cannot read the config.
        assertTrue(config.delete());
        new ConfigReloadTask(loader).run();
        assertFalse(rules.getSpecs().contains(rule), "a config that can't be read stops the loader");
        assertEquals(1, cancelled.size(), "and cancels its flush task");
    }

    @Test
    void theTrackingInterceptorCountsCallsAndTheLoadTaskFlushesThemBusiestFirst() throws Exception {
        // By the time setUp ends, the interceptor has been bound, so its id locates it in the
        // bound list.
        MemoryTrackingInterceptor interceptor = (MemoryTrackingInterceptor) bound.get(MemoryTrackingInterceptor.INTERCEPTOR_ID - 1);
        for (int i = 0; i < 3; i++) {
            // Gives org.acme.Cache 3 calls to get and 1 to put, and org.acme.Pool 1 call to take.
            interceptor.onMethodBegin(this, "org.acme.Cache", "get", null, 0);
        }
        interceptor.onMethodBegin(this, "org.acme.Cache", "put", null, 0);
        interceptor.onMethodBegin(this, "org.acme.Pool", "take", null, 0);

        new ConfigLoadTask(loader).run();

        List<String> lines = Files.readAllLines(hits.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // Each line starts with the class name and its total count, so Cache with 4 comes before
        // Pool with 1, and the per-method counts follow.
        assertTrue(lines.get(0).startsWith("org.acme.Cache 4 "), lines.get(0));
        assertTrue(lines.get(0).contains("get=3") && lines.get(0).contains("put=1"), lines.get(0));
        assertTrue(lines.get(1).startsWith("org.acme.Pool 1 "), lines.get(1));
    }
}
