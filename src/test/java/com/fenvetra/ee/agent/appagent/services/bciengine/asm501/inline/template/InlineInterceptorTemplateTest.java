/*
 * Weaves the annotated static methods of a template class into Target.work with
 * InlineMethodWriter. The woven copy then runs from a separate class loader. A shared event list
 * records what ran, showing that entry code runs before the body, normal-exit code after a return,
 * and exception-exit code when the body throws. Before weaving, the template is parsed into a
 * ClassTemplate and entered in the template cache. Target is read with its frames skipped and
 * written back with COMPUTE_FRAMES, so the stack map frames are rebuilt to cover the inserted
 * code. A BeforeEach hook empties the event list so each test sees only its own calls.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.template;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.inline.InlineMethodWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.FilterConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.util.AgentLogger3;

class InlineInterceptorTemplateTest {

    /** Public, so that the target's copy in another class loader reaches it. */
    public static class Recorder {
        /**
         * The woven Target resolves Recorder through the parent loader, so its events land in this
         * same list.
         */
        public static final List<String> EVENTS = new ArrayList<String>();
    }

    /** An inline interceptor: its annotated static methods are the code to inline. */
    public static class Template {
        @TemplateAnnotation(TemplateMethod.MethodType.methodEntry)
        public static void onEnter() {
            Recorder.EVENTS.add("enter");
        }

        @TemplateAnnotation(TemplateMethod.MethodType.normalMethodExit)
        public static Object onExit() {
            Recorder.EVENTS.add("exit");
            return null;
        }

        @TemplateAnnotation(TemplateMethod.MethodType.exceptionMethodExit)
        public static Object onThrow() {
            Recorder.EVENTS.add("thrown");
            return null;
        }
    }

    /** An inline interceptor with exit code only. */
    public static class ExitTemplate {
        @TemplateAnnotation(TemplateMethod.MethodType.normalMethodExit)
        public static Object onExit() {
            Recorder.EVENTS.add("exit");
            return null;
        }
    }

    public static class Target {
        /**
         * Records "work" before either outcome: a negative x throws, and otherwise the result is x
         * + 1 as a long, so 41 gives 42.
         */
        public long work(int x) {
            Recorder.EVENTS.add("work");
            if (x < 0) {
                throw new IllegalArgumentException();
            }
            return x + 1L;
        }
    }

    private static final AgentLogger3 LOG = BciEngineServiceTest.quietLog();

    private static ClassNode read(Class<?> c) throws Exception {
        ClassNode node = new ClassNode();
        // Frames are dropped on reading because the writer recomputes them after the method body
        // has grown.
        new ClassReader(BciEngineServiceTest.classFile(c)).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    @BeforeEach
    void clearEvents() {
        Recorder.EVENTS.clear();
    }

    /** Weaves the template into Target.work and loads the result in a class loader of its own. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Method instrumentedWork(Class<?> templateClass) throws Exception {
        // the template's class file is found through the template cache: its resource name is a hidden string
        ClassTemplate template = new ClassTemplate(read(templateClass), LOG);
        TemplateCache.currentTime().putIfAbsent(template, template);

        ClassNode cn = read(Target.class);
        MethodNode work = null;
        // Target declares a single work method, so the loop finds it; work stays null only if the
        // name is absent.
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals("work")) {
                work = mn;
            }
        }
        final ClassLoader loader = InlineInterceptorTemplateTest.class.getClassLoader();
        // The template classes do not extend AMethodInterceptor, so the raw-Class cast is what
        // lets them stand in the rule. An empty FilterConfig suffices because the method to weave
        // is chosen directly.
        InstrumentationRule rule = new InstrumentationRule(new FilterConfig(),
                (Class<? extends AMethodInterceptor>) (Class) templateClass);
        InlineMethodWriter.weave(cn, work, rule, loader, 1, LOG);
        // COMPUTE_FRAMES also recomputes the maximum stack size and local count, which the
        // inserted template code changes.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cn.accept(cw);
        // The bytes are given directly, so no transformer is involved.
        Class<?> target = BciEngineServiceTest.loadThrough(null, Target.class, cw.toByteArray());
        return target.getMethod("work", int.class);
    }

    @Test
    void entryAndExitCodeOfTheTemplateRunInsideTheTargetMethod() throws Exception {
        Method work = instrumentedWork(Template.class);
        Object target = work.getDeclaringClass().getConstructor().newInstance();

        // 41 + 1 gives 42, and the exit code runs after the body.
        assertEquals(42L, work.invoke(target, 41));
        assertEquals(Arrays.asList("enter", "work", "exit"), Recorder.EVENTS);

        Recorder.EVENTS.clear();
        // -1 throws inside the body, so the exception-exit code runs in place of the normal exit.
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> work.invoke(target, -1));
        assertEquals(IllegalArgumentException.class, thrown.getCause().getClass());
        assertEquals(Arrays.asList("enter", "work", "thrown"), Recorder.EVENTS);
    }

    @Test
    void aTemplateWithoutEntryCodeAddsOnlyItsExitCode() throws Exception {
        Method work = instrumentedWork(ExitTemplate.class);
        // 2 + 1 gives 3, and no "enter" is recorded because this template has no entry method.
        assertEquals(3L, work.invoke(work.getDeclaringClass().getConstructor().newInstance(), 2));
        assertEquals(Arrays.asList("work", "exit"), Recorder.EVENTS);
    }
}
