/*
 * Binds the interceptor class of every rule in a PointcutGroup with the interceptor registries
 * while it is being constructed, then drives start and stop phases that push the rules through a
 * MatchRuleProcessor. Fast interceptors (AFastMethodInterceptor subclasses) are instantiated and
 * bound as instances; other interceptors are bound by class under their name. Each phase commits
 * the processor, passes each rule to a ServiceHandler and then applies the changes, logging any
 * InstrumentationException against the group name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Auto-registers interceptors as needed
 *
 **/

public class InterceptorRegistrar {

    /**
     * Created in the constructor with the same logger and service, and reused by both phases.
     */
    private final MatchRuleProcessor ruleBinder;

    private final PointcutGroup pointcuts;

    private final Logger logger;

    /**
     * Log message fragments, picked by index at each logging call below.
     */
    private static final String[] decodedStrings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * These two handlers decide what runPhase does with each rule; being static, they are shared
     * by all registrars.
     */
    private static final ServiceHandler startPhaseAction = new StartPhaseAction();

    private static final ServiceHandler stopPhaseAction = new DefaultServiceHandler();

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2, so it uses the key in case 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public InterceptorRegistrar(Logger logger, InstrumentationService instrumentationService, PointcutGroup pointcuts) {
        boolean registrarFlag = AgentFlags.registrarFlag;

        this.ruleBinder = new MatchRuleProcessor(logger, instrumentationService);
        this.pointcuts = pointcuts;
        this.logger = logger;
        // Registration happens inside the constructor, so the registries are filled before
        // startPhase can run.
        registerAll();

        if (registrarFlag) {
            AgentFlags.mainFlag = !AgentFlags.mainFlag;
        }

    }

    private void registerAll() {
        boolean registrarFlag = AgentFlags.registrarFlag;
        // If registrarFlag was true on entry, the loop stops after the first rule, and a fast
        // interceptor in that case is also passed to registerInterceptor; otherwise each rule goes
        // only to the branch for its kind.
        for (InstrumentationRule instrumentationRule : pointcuts) {
            Class<? extends AMethodInterceptor> interceptorClazz =
                    instrumentationRule.getInterceptorClass();

            //
            // Register the fast BCI rules
            //
            if (AFastMethodInterceptor.class.isAssignableFrom(interceptorClazz)) {
                registerFastInterceptor(interceptorClazz);
                if (!registrarFlag) {
                    continue;
                }

                registerInterceptor(interceptorClazz);
            } else {
                //
                // Handle regular interceptor/pointcuts
                //

                registerInterceptor(interceptorClazz);
            }

            if (registrarFlag) {
                break;
            }
        }
    }

    private void registerInterceptor(Class<? extends AMethodInterceptor> interceptorClazz) {
        String interceptorName = interceptorClazz.getName();
        // This test is the reverse of the one in registerAll: it holds only when the interceptor
        // class is AFastMethodInterceptor itself or a supertype of it, and such a class is logged
        // and not bound.
        if (interceptorClazz.isAssignableFrom(AFastMethodInterceptor.class)) {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[2] + interceptorName + decodedStrings[6]);
            }
            return;
        }
        IInterceptorClassRegistry interceptorClassRegistry =
                InterceptorClassRegistryBoot.getRegisteredImplementation();

        // If already registered, don't do it again
        if (interceptorClassRegistry.getInterceptorName(interceptorClazz) != null) {
            return;
        }
        logger.info(decodedStrings[1] + interceptorClazz);

        // Any Throwable from binding is logged and swallowed, so the loop in registerAll carries
        // on with the next rule.
        try {
            interceptorClassRegistry.bindClass(interceptorName, interceptorClazz);
        } catch (Throwable t) {
            logger.error(decodedStrings[3] + interceptorName, t);
        }
    }

    /**
     * Handle the fast {@link AFastMethodInterceptor}s
     * instantiating and registering an instance as needed.
     */
    @SuppressWarnings("unchecked")
    private void registerFastInterceptor(Class<? extends AMethodInterceptor> interceptorClazz) {
        // Guards direct calls; registerAll already checks this before calling.
        if (!AFastMethodInterceptor.class.isAssignableFrom(interceptorClazz)) {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[2] + interceptorClazz.getName() + decodedStrings[4]);
            }
            return;
        }
        // The cast is unchecked, so a class that does not implement IFastMethodInterceptor fails
        // only when newInstance's result is assigned, and the catch below then logs it.
        Class<? extends IFastMethodInterceptor> fastIClazz = (Class<? extends IFastMethodInterceptor>) interceptorClazz;
        IFastInterceptorClassRegistry registry = FastInterceptorClassRegistryBoot.getRegisteredImplementation();

        // A class the fast registry already knows is skipped, so each fast interceptor class is
        // instantiated at most once per registry.
        if (registry.getInterceptorName(interceptorClazz) != null) {
            return;
        }

        logger.info(decodedStrings[1] + interceptorClazz);

        try {
            // newInstance needs an accessible no-argument constructor; any failure, including one
            // thrown by that constructor, goes to the catch below.
            IFastMethodInterceptor fastMethodInterceptor =
                    fastIClazz.newInstance();
            registry.bindFastInterceptorInstance(fastMethodInterceptor);
        } catch (Throwable t) {
            logger.error(decodedStrings[3] +
                    fastIClazz.getName(),
                    t);
        }
    }

    /**
     * Runs the start handler over every rule of the group.
     */
    public void startPhase() {
        logger.info(decodedStrings[0] +
                pointcuts.getName());
        runPhase(logger, startPhaseAction);
    }

    /**
     * Runs the stop handler; afterwards, if mainFlag is set, registrarFlag is set to the inverse
     * of its value on entry.
     */
    public void stopPhase() {
        boolean registrarFlag = AgentFlags.registrarFlag;

        logger.info(decodedStrings[5] +
                pointcuts.getName());
        runPhase(logger, stopPhaseAction);

        if (AgentFlags.mainFlag) {
            AgentFlags.registrarFlag = !registrarFlag;
        }
    }

    private void runPhase(Logger logger, ServiceHandler action) {
        boolean registrarFlag = AgentFlags.registrarFlag;
        // commit is called before any rule is handled and applyChanges after the loop, so all
        // handler work happens between those two calls.
        ruleBinder.commit();
        for (InstrumentationRule instrumentationRule : pointcuts) {
            action.handle(ruleBinder, instrumentationRule);

            if (registrarFlag) {
                break;
            }
        }
        try {
            ruleBinder.applyChanges();
        } catch (InstrumentationException e) {
            e.log(logger, pointcuts.getName());
        }
    }

}
