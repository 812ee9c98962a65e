/*
 * Checks that a hook rule added to the engine's transform state is called back when the class file
 * transformer processes a class its filter selects, and not before that for a class it does not
 * select. Two class files go through the transformer under a fresh loader: first the plain Target,
 * then Job, which carries Hooked. The hook's visitor puts the class name, loader and rule into a
 * queue, and the test waits on that queue. The hook must be added before the transform calls, or
 * nothing is reported.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExactClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import org.junit.jupiter.api.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.ClassFileTransformer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

public class ClassLoadHookTest {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Hooked {
    }

    @Hooked
    public static class Job {
    }

    @Test
    void hookIsToldOfTheLoadedClassesItsMatchersSelect() throws Exception {
        BciEngineService engine = BciEngineServiceTest.startEngine();
        final BlockingQueue<Object[]> seen = new LinkedBlockingQueue<Object[]>();
        // The filter is given the Hooked annotation's name, and the test expects it to select Job,
        // which carries that annotation, and not Target.
        final TransformationRule hook = new TransformationRule(new ExactClassFilter(Hooked.class.getName()), new RuleVisitor() {
            public void visit(ClassContext context, TransformationRule rule) {
                // A blocking queue that is polled with a timeout lets the callback arrive on
                // another thread without the test racing it.
                seen.add(new Object[]{context.getName(), context.getLoader(), rule});
            }

            public void visitWith(ClassContext c, ClassContext2 c2, MethodContext m, TransformationRule rule) {
            }
        });
        engine.getTransformState().addHook(hook);
        ClassFileTransformer transformer = engine.getBciConfig();
        // The anonymous subclass gives a distinct loader instance, so the check on visit[1] proves
        // that the loader passed to transform is the one handed to the hook.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
        };

        // Class names go in slash form, and the redefined class and protection domain are null, as
        // for a first load. Only the first queued visit is checked, so Target must not produce
        // one.
        transformer.transform(loader, BciEngineServiceTest.Target.class.getName().replace('.', '/'), null, null,
                BciEngineServiceTest.classFile(BciEngineServiceTest.Target.class));
        transformer.transform(loader, Job.class.getName().replace('.', '/'), null, null,
                BciEngineServiceTest.classFile(Job.class));

        // A null result after ten seconds means the hook never ran.
        Object[] visit = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(visit, "hook not told");
        assertEquals(Job.class.getName(), visit[0]);
        assertEquals(loader, visit[1]);
        assertEquals(hook, visit[2]);
    }
}
