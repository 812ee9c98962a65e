/*
 * Checks the diagnostics manager against a context built entirely from dynamic proxies. The
 * context hands out three things: an instrumentation service whose getTransformState returns this
 * test's own InstrumentationManager, a scheduler that only records the tasks passed to it, and a
 * kernel that answers getConfigManager and getLogsDir. Assertions look at what the manager
 * registered in that InstrumentationManager or gave to that scheduler. Calculator fields are the
 * exception and are read by reflection. The created-object list and the tracked counter are static
 * on DiagnosticsManager, so they outlive a single test and are reset where a test counts them.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.util.javaspecific.ScheduledTask;
import com.fenvetra.ee.util.memory.NullSizeCalculator;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest.none;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticsManagerTest {

    public static class Cart {
    }

    public static class Wallet {
    }

    /**
     * Returned by the proxied engine's getTransformState, so each rule the manager adds or removes
     * shows up here for ruleFor and getSpecs to inspect.
     */
    private final InstrumentationManager rules = new InstrumentationManager(null, null, null);
    /**
     * Any method called on the proxied scheduler stores its first argument here as a
     * ScheduledTask.
     */
    private final List<ScheduledTask> scheduled = new ArrayList<ScheduledTask>();

    /**
     * One proxy implements both AgentContext and InstrumentationContext, so the same object passes
     * either cast. It answers getService, getScheduler, getAgentConfig and getInstrumentation, and
     * returns null for every other method. getService returns the engine whatever service is asked
     * for.
     */
    private Object context() {
        // Every engine method other than getTransformState returns false, 0, 0L or null through
        // none, depending on its return type.
        final InstrumentationService engine = (InstrumentationService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{InstrumentationService.class},
                (p, m, a) -> m.getName().equals("getTransformState") ? rules : none(m.getReturnType()));
        final Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Scheduler.class},
                (p, m, a) -> {
                    scheduled.add((ScheduledTask) a[0]);
                    return null;
                });
        final IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IConfigManager.class}, (p, m, a) -> null);
        final IKernel kernel = (IKernel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IKernel.class},
                (p, m, a) -> m.getName().equals("getConfigManager") ? configManager : m.getName().equals("getLogsDir") ? "logs" : null);
        final Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Instrumentation.class}, (p, m, a) -> none(m.getReturnType()));
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AgentContext.class, InstrumentationContext.class},
                (p, m, a) -> {
                    String name = m.getName();
                    return name.equals("getService") ? engine : name.equals("getScheduler") ? scheduler
                            : name.equals("getAgentConfig") ? kernel : name.equals("getInstrumentation") ? instrumentation : null;
                });
    }

    /**
     * Linear scan over the registered rules; returns the first one whose interceptor class is the
     * very same Class object, or null when none matches.
     */
    private InstrumentationRule ruleFor(Class<?> interceptor) {
        for (InstrumentationRule rule : rules.getSpecs()) {
            if (rule.getInterceptorClass() == interceptor) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Assumes the rule's filter is a ClassRule; any other filter type fails here with
     * ClassCastException.
     */
    private static String className(InstrumentationRule rule) {
        return ((ClassRule) rule.getFilterConfig()).getMatch().getMatchPattern();
    }

    @Test
    void theConfiguredClassIsInstrumentedItsObjectsTrackedAndAChangeReplacesTheRule() {
        // Both are static, so leftovers from earlier tests would skew the size check below.
        DiagnosticsManager.getCreatedObjects().clear();
        DiagnosticsManager.getTrackedCount().set(0);
        Map<String, String> config = new HashMap<String, String>();
        // the config keys are hidden strings (empty): one value stands for all of them
        config.put("", Cart.class.getName());
        DiagnosticsManager manager = new DiagnosticsManager((AgentContext) context(), config);
        manager.initialize();

        InstrumentationRule rule = ruleFor(InvokedObjectWarnInterceptor.class);
        assertNotNull(rule, "a rule of the engine puts the tracking interceptor into the named class");
        assertEquals(Cart.class.getName(), className(rule));

        Cart cart = new Cart();
        // Calls the interceptor directly, as instrumented Cart code would, with cart as the
        // invoked object and no parameters; the manager's static list is then expected to hold
        // exactly that one object.
        new InvokedObjectWarnInterceptor().beforeMethod(new MethodExecutionEnvironment(cart, Cart.class.getName(), "add", null));
        assertEquals(1, DiagnosticsManager.getCreatedObjects().size());

        // Switching the value to Wallet must replace the Cart rule, not add a second rule beside
        // it.
        manager.servicePropertyChanged("diagnostics", "", Wallet.class.getName());
        assertEquals(Wallet.class.getName(), className(ruleFor(InvokedObjectWarnInterceptor.class)));
        // Counts the rules other than an optional ReturnValueWarnInterceptor rule: with that rule
        // present, 2 specs minus 1 gives 1; without it, 1 minus 0 gives 1.
        assertEquals(1, rules.getSpecs().size() - (ruleFor(ReturnValueWarnInterceptor.class) == null ? 0 : 1));
        assertEquals(0, DiagnosticsManager.getCreatedObjects().size(), "the objects of the old class are dropped");

        manager.servicePropertyChanged("diagnostics", "", "");
        assertNull(ruleFor(InvokedObjectWarnInterceptor.class), "an empty class name removes the rule");
    }

    @Test
    void theConfiguredCalculatorTypeSizesFromTheStart() throws Exception {
        // The memory calculator is expected to be built in the constructor, before initialize
        // runs, and to wrap a NullSizeCalculator when the value is NONE.
        DiagnosticsManager manager = new DiagnosticsManager((AgentContext) context(), Collections.singletonMap("", "NONE"));
        Object calculator = field(manager, "memoryCalculator");
        assertEquals(NullSizeCalculator.class, field(calculator, "sizeCalculator").getClass());
    }

    @Test
    void samplingOnByDefaultIsScheduledAtStart() {
        // An empty map leaves every setting at its default; initialize is then expected to hand a
        // CacheStatsCollector to the recording scheduler.
        new DiagnosticsManager((AgentContext) context(), new HashMap<String, String>()).initialize();
        assertTrue(scheduled.stream().anyMatch(task -> task instanceof CacheStatsCollector));
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * would raise NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
