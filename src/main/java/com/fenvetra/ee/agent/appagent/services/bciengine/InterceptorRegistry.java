package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The inline interceptors, one instance per interceptor class name.
 */
public final class InterceptorRegistry {
    private static final Logger logger = Logger.getLogger(InterceptorRegistry.class);
    private static final InterceptorRegistry INSTANCE = new InterceptorRegistry();
    private final ConcurrentHashMap<String, IInlineInterceptor> interceptors = new ConcurrentHashMap<String, IInlineInterceptor>();

    private InterceptorRegistry() {
    }

    public static InterceptorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the template is inlined into the method, false when the method calls the interceptor instead;
     *         templates are inlined into classes of a known loader
     */
    public boolean shouldInstrumentClass(String className, String methodName, String methodDescriptor, ClassLoader scope) {
        // Only the loader is checked. Classes of the bootstrap loader (null) call the interceptor.
        return scope != null;
    }

    public IInlineInterceptor getInterceptor(String className, ClassLoader loader) {
        // The lookup needs no lock when the interceptor is already cached.
        IInlineInterceptor interceptor = interceptors.get(className);
        if (interceptor == null) {
            try {
                // Two threads may both create an instance. putIfAbsent keeps the first one, and
                // both callers return it, so each name has one instance.
                interceptor = (IInlineInterceptor) Class.forName(className, true, loader).newInstance();
                IInlineInterceptor existing = interceptors.putIfAbsent(className, interceptor);
                if (existing != null) {
                    interceptor = existing;
                }
            } catch (Exception e) {
                // On failure, null is returned and nothing is cached, so the next call tries
                // again.
                logger.warn(className, e);
            }
        }
        return interceptor;
    }
}
