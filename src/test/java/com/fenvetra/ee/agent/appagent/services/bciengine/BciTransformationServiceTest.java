/*
 * Tests BciTransformationService as a gate in front of a BciTransformer. A class with a loader is
 * transformed on the calling thread, while a bootstrap class (null loader) is transformed on
 * another thread and its result returned. When the pending limit is reached, the gate returns null
 * and hands the class to the ClassTransformBatcher, which asks the engine through
 * shouldInstrumentNames to instrument it again; repeated deferrals of one class stop reaching the
 * batcher after five. The engine proxy answers isAvailable with true, getEventHandler with the
 * batcher, and shouldInstrumentNames by recording the names it gets.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class BciTransformationServiceTest {

    /**
     * The byte contents do not matter: the transformer is replaced, and the tests compare only
     * which array comes back or what the batcher kept.
     */
    private final byte[] original = {1, 2, 3};
    private final byte[] rewritten = {4, 5};
    /**
     * Each entry is className@threadName, showing which thread ran the transform.
     */
    private final List<String> transformed = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> deferred = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A blocking queue, so the test can wait for the re-instrumentation request, which arrives
     * asynchronously.
     */
    private final BlockingQueue<List<String>> reinstrumented = new LinkedBlockingQueue<List<String>>();
    private ClassTransformBatcher batcher;
    private BciTransformationService gate;
    private BciTransformer transformer;

    @BeforeEach
    void setUp() throws Exception {
        BciEngineServiceTest.startBootSide();
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("isAvailable", Boolean.TRUE);
        // Reads the batcher field when it is called, so it returns the batcher built below even
        // though this handler is created first.
        answers.put("getEventHandler", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                return batcher;
            }
        });
        answers.put("shouldInstrumentNames", new InvocationHandler() {
            public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                reinstrumented.add(Arrays.asList((String[]) args[0]));
                return Boolean.TRUE;
            }
        });
        InstrumentationService engine = BciEngineServiceTest.proxy(InstrumentationService.class, answers);
        // Records every class added to the batcher before the normal handling runs.
        batcher = new ClassTransformBatcher(engine) {
            public synchronized void add(String className, byte[] bytes, ClassLoader loader) {
                deferred.add(className);
                super.add(className, bytes, loader);
            }
        };
        gate = new BciTransformationService(engine);
        // An empty configuration, so defaults apply before the timeout is raised.
        gate.applyConfig(new ConfigData(new HashMap<String, String>(), null));
        gate.setTimeoutMillis(60000L); // a busy machine must not take the timed-out path instead
        // Records the class and thread on each call and always returns rewritten.
        transformer = new BciTransformer(engine) {
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, byte[] bytes) {
                transformed.add(className + "@" + Thread.currentThread().getName());
                return rewritten;
            }
        };
    }

    @Test
    void classOfALoaderIsTransformedOnTheLoadingThread() {
        assertSame(rewritten, gate.transform(transformer, getClass().getClassLoader(), "a/B", null, original));
        assertEquals(Collections.singletonList("a/B@" + Thread.currentThread().getName()), transformed);
    }

    @Test
    void bootstrapClassIsTransformedOnTheExecutor() {
        assertSame(rewritten, gate.transform(transformer, null, "a/Boot", null, original));
        assertEquals(1, transformed.size());
        // The result comes back to the caller even though a different thread ran the transform.
        assertEquals(false, transformed.get(0).endsWith("@" + Thread.currentThread().getName()));
    }

    @Test
    void classIsDeferredWhenTooManyAreWaitingAndDroppedAfterFiveTries() throws Exception {
        // A pending limit of zero makes every transform through the gate deferred.
        gate.setMaxPending(0);
        // Deferral returns null; the batcher keeps the dotted class name and the original bytes.
        assertNull(gate.transform(transformer, null, "a/Late", null, original));
        assertEquals(0, transformed.size());
        assertEquals(1, batcher.getDeferred().size());
        assertEquals("a.Late", batcher.getDeferred().get(0).getName());
        assertArrayEquals(original, batcher.getDeferred().get(0).getBytes());

        // The batcher asks the engine to instrument a.Late again; the test waits up to 30 seconds
        // for that request.
        assertEquals(Collections.singletonList("a.Late"), reinstrumented.poll(30, TimeUnit.SECONDS));
        for (int i = 0; i < 5; i++) {
            assertNull(gate.transform(transformer, null, "a/Late", null, original));
        }
        // Six calls returned null for a/Late, but add saw a.Late only five times.
        assertEquals(Collections.nCopies(5, "a.Late"), deferred);
    }
}
