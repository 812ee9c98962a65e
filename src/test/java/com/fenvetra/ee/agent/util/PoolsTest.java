/*
 * Tests the object pool. A released reusable object is handed out again and reactivated, a
 * non-reusable one is not, and a type that cannot be instantiated makes create throw.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.DefaultLogger2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PoolsTest {

    public static class PooledTask extends AbstractTask {
        boolean reusable = true;
        int activations;

        public void onActivate() {
            activations++;
        }

        public boolean isReusable() {
            return reusable;
        }

        public void passivate() {
            deactivate();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Class<Activatable> TYPE = (Class) PooledTask.class;

    @Test
    void releasedObjectsAreHandedOutAgain() {
        ObjectFactory pool = PoolFactory.create(new DefaultLogger2("pool-test"));
        PooledTask first = (PooledTask) pool.create(TYPE);
        assertTrue(first.isActive());
        pool.release(first);
        assertTrue(first.isIdle());

        PooledTask again = (PooledTask) pool.create(TYPE);
        assertSame(first, again);
        // Two activations, one for each hand-out of the same instance.
        assertEquals(2, again.activations);

        again.reusable = false;
        pool.release(again);
        // Once isReusable answers false, release does not keep the object, so the next create
        // makes a new one.
        assertNotSame(again, pool.create(TYPE));
    }

    @Test
    void aTypeThatCannotBeMadeIsRefused() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Class<Activatable> abstractType = (Class) AbstractTask.class;
        ObjectFactory pool = PoolFactory.create(new DefaultLogger2("pool-test"));
        // AbstractTask is abstract, so no instance of it can be made.
        assertThrows(IllegalStateException.class, () -> pool.create(abstractType));
    }
}
