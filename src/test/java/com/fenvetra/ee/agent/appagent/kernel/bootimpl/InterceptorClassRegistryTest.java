/*
 * Checks that interceptor classes bound through the boot-side facade land in one
 * InterceptorClassRegistry. The registry reports each class's name, description and priority, and
 * falls back when an interceptor lacks them or cannot be built. The registry and the delegator
 * class are plugged in once before all tests, and the registry is static, so bindings pile up
 * across tests; each test therefore uses its own ids. A last check shows that an instance
 * registered up front is the very object every new delegator calls.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The interceptor class registry behind InterceptorClassRegistryBoot.
 */
class InterceptorClassRegistryTest {
    /**
     * Supplies every descriptive value, so each lookup can be checked against a known answer.
     */
    public static class Described extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { }
        public void onMethodEnd(MethodExecutionEnvironment env) { }
        public String getName() { return "described"; }
        public String getDescription() { return "times the order calls"; }
        public int getPriority() { return 7; }
    }

    /**
     * Has a name but no description or priority, to exercise the defaults.
     */
    public static class Undescribed extends AMethodInterceptor {
        public void onMethodBegin(MethodExecutionEnvironment env) { }
        public void onMethodEnd(MethodExecutionEnvironment env) { }
        public String getName() { return "undescribed"; }
    }

    /**
     * Its constructor always throws, so the registry can never ask an instance for its name.
     */
    public static class Unconstructible extends AMethodInterceptor {
        public Unconstructible() { throw new IllegalStateException("no"); }
        public void onMethodBegin(MethodExecutionEnvironment env) { }
        public void onMethodEnd(MethodExecutionEnvironment env) { }
    }

    /**
     * Counts begins so the test can tell whether separate delegators reached the same instance.
     */
    public static class Counting extends AMethodInterceptor {
        final AtomicInteger begins = new AtomicInteger();
        public void onMethodBegin(MethodExecutionEnvironment env) { begins.incrementAndGet(); }
        public void onMethodEnd(MethodExecutionEnvironment env) { }
    }

    private static final InterceptorClassRegistry registry = new InterceptorClassRegistry();

    @BeforeAll
    static void plugIn() throws Exception {
        InterceptorClassRegistryBoot.setRegisteredImplementation(registry);
        BaseMethodInterceptorDelegatorBoot.setMethodDelegatorClass(MethodInterceptorDelegatorImpl.class);
    }

    @Test
    void boundClassIsKnownByIdNameDescriptionAndPriority() {
        InterceptorClassRegistryBoot.bindClass("id.described", Described.class);
        InterceptorClassRegistryBoot.bindClass("id.undescribed", Undescribed.class);

        assertSame(Described.class, InterceptorClassRegistry.getInterceptorClass("id.described"));
        assertEquals("described", registry.getInterceptorName(Described.class));
        assertEquals("times the order calls", InterceptorClassRegistryBoot.getInterceptorDescription(Described.class));
        assertEquals(7, registry.getInterceptorPriority(Described.class));
        // The reverse lookup maps the interceptor name back to the fully qualified class name.
        assertEquals(Described.class.getName(), InterceptorClassRegistryBoot.getInterceptorClassName("described"));
        assertEquals("undescribed", InterceptorClassRegistryBoot.getInterceptorDescription(Undescribed.class),
                "without a description the name stands for it");
        // Without its own priority, the interceptor reports 0.
        assertEquals(0, registry.getInterceptorPriority(Undescribed.class));
    }

    @Test
    void classThatCantBeCreatedIsKnownByItsClassName() {
        registry.bindClass("id.unconstructible", Unconstructible.class);
        String className = Unconstructible.class.getName();
        // Name, description and class-name lookup all fall back to the class name, which also
        // serves as the lookup key for the reverse lookup.
        assertEquals(className, registry.getInterceptorName(Unconstructible.class));
        assertEquals(className, registry.getInterceptorDescription(Unconstructible.class));
        assertEquals(className, registry.getInterceptorClassName(className));
    }

    @Test
    void registeredInstanceIsTheOneTheDelegatorsCall() {
        Counting shared = new Counting();
        // Registered as an instance rather than a class, so delegators reuse this object instead
        // of making their own.
        InterceptorClassRegistry.registerInterceptor("id.counting", shared);
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(null, "example.Shop", "order", null);
        // Two separate delegators each dispatch one begin; a count of 2 on the shared instance
        // proves both called it.
        for (int i = 0; i < 2; i++) {
            IMethodInterceptorDelegator d =
                    BaseMethodInterceptorDelegatorBoot.newMethodDelegator(new String[]{"id.counting"}, new int[]{9});
            d.safeOnMethodBegin(env);
        }
        assertEquals(2, shared.begins.get());
        // The class of a registered instance is still found by its id.
        assertSame(Counting.class, InterceptorClassRegistry.getInterceptorClass("id.counting"));
    }
}
