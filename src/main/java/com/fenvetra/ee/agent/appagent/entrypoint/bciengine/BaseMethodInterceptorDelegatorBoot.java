/*
 * Holds the boot side's delegator constructor, its fast and hotspot delegators, and every
 * delegator made so far, and pushes global settings to all of them. newMethodDelegator returns
 * null until setMethodDelegatorClass has run, and the fast and hotspot getters return null until
 * their setters run. Each new delegator passes through register, which copies in the current
 * logger, privileged flag and disable switches before adding it to the list, so a delegator made
 * after a switch still follows it.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Boot-side access to the interceptor delegators that the agent's start registers: instrumented code gets its
 * delegators here, and the switches (disable, enable, privileged dispatch) reach every delegator made so far.
 */
public final class BaseMethodInterceptorDelegatorBoot {
    /**
     * Copy-on-write, so the switch loops iterate a snapshot while register adds; nothing here
     * removes entries.
     */
    private static final CopyOnWriteArrayList<IBaseMethodInterceptorDelegator> delegators =
            new CopyOnWriteArrayList<IBaseMethodInterceptorDelegator>();
    private static volatile Constructor<? extends IMethodInterceptorDelegator> methodDelegatorConstructor;
    private static volatile IFastMethodInterceptorDelegator fastDelegator;
    private static volatile IHotspotInterceptorDelegator hotspotDelegator;
    private static volatile IAgentBootLogger logger;
    private static volatile boolean usePrivilegedAction;
    private static volatile boolean disabled;
    private static volatile boolean agentDisabled;

    private BaseMethodInterceptorDelegatorBoot() {
    }

    /**
     * @param delegatorClass has a constructor (String[] interceptorNames, int[] transformationIds)
     */
    public static void setMethodDelegatorClass(Class<? extends IMethodInterceptorDelegator> delegatorClass)
            throws NoSuchMethodException {
        // Only a public constructor matches; on NoSuchMethodException the earlier constructor
        // stays in place.
        methodDelegatorConstructor = delegatorClass.getConstructor(String[].class, int[].class);
    }

    public static void setFastDelegator(IFastMethodInterceptorDelegator delegator) {
        fastDelegator = register(delegator);
    }

    public static void setHotspotDelegator(IHotspotInterceptorDelegator delegator) {
        hotspotDelegator = register(delegator);
    }

    /**
     * @return a delegator for one instrumented method, calling the named interceptors; null before the start
     */
    public static IMethodInterceptorDelegator newMethodDelegator(String[] interceptorNames, int[] transformationIds) {
        // The volatile is read once so the null check and the call use the same constructor.
        Constructor<? extends IMethodInterceptorDelegator> c = methodDelegatorConstructor;
        if (c == null) {
            return null;
        }
        try {
            // Every call builds and registers a new instance, so the list grows by one per
            // successful call.
            return register(c.newInstance(interceptorNames, transformationIds));
        } catch (Throwable t) {
            // Constructor failures, including ones wrapped in InvocationTargetException, are
            // logged only when a logger is set; the caller gets null either way.
            if (logger != null) {
                logger.warn(t.toString(), t);
            }
            return null;
        }
    }

    public static IFastMethodInterceptorDelegator getFastDelegator() {
        return fastDelegator;
    }

    public static IHotspotInterceptorDelegator getHotspotDelegator() {
        return hotspotDelegator;
    }

    private static <T extends IBaseMethodInterceptorDelegator> T register(T delegator) {
        // With no boot logger set, the delegator's own logger is left untouched.
        if (logger != null) {
            delegator.setLogger(logger);
        }
        delegator.setUsePrivilegedAction(usePrivilegedAction);
        // Only the on state of each switch is pushed; a fresh delegator gets no enable or
        // setAgentDisabled(false) call.
        if (disabled) {
            delegator.disable();
        }
        if (agentDisabled) {
            delegator.setAgentDisabled(true);
        }
        delegators.add(delegator);
        return delegator;
    }

    public static void setLogger(IAgentBootLogger bootLogger) {
        // Stored before the loop, so a delegator registered after it also gets the new logger.
        logger = bootLogger;
        for (IBaseMethodInterceptorDelegator d : delegators) {
            d.setLogger(bootLogger);
        }
    }

    public static void setUsePrivilegedAction(boolean usePrivileges) {
        usePrivilegedAction = usePrivileges;
        for (IBaseMethodInterceptorDelegator d : delegators) {
            d.setUsePrivilegedAction(usePrivileges);
        }
    }

    public static void setAgentDisabled(boolean agentDisabled) {
        BaseMethodInterceptorDelegatorBoot.agentDisabled = agentDisabled;
        for (IBaseMethodInterceptorDelegator d : delegators) {
            d.setAgentDisabled(agentDisabled);
        }
    }

    public static void disable() {
        // The flag that register consults is flipped first, then every existing delegator is told.
        disabled = true;
        for (IBaseMethodInterceptorDelegator d : delegators) {
            d.disable();
        }
    }

    public static void enable() {
        disabled = false;
        for (IBaseMethodInterceptorDelegator d : delegators) {
            d.enable();
        }
    }
}
