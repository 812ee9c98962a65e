/*
 * Static factories that return ObjectPool instances typed as ObjectFactory, with or without an
 * ObjectProvider.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.Logger2;

public class PoolFactory {
    public static ObjectFactory create(final Logger2 logger) {
        return new ObjectPool(logger);
    }

    public static ObjectFactory create(final Logger2 logger, final ObjectProvider provider) {
        return new ObjectPool(logger, provider);
    }
}
