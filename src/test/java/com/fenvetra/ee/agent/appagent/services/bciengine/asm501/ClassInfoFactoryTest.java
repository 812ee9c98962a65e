/*
 * Exercises ClassInfoFactory, which builds ClassMetadata either from raw class file bytes or from
 * classes already loaded. The factory is created once for all tests, after the engine's boot side
 * is started, from an instrumentation service proxy backed by an empty map. One test reads
 * NeverLoaded from bytes and checks its name, superclass, methods and that the probe loader never
 * defined it. The other test asks about subclass, interface and outer-class relations among loaded
 * classes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClassInfoFactoryTest {
    interface Shape {
    }

    static class Base implements Shape {
        int area() {
            return 0;
        }
    }

    static class Square extends Base implements Runnable {
        public void run() {
        }
    }

    /**
     * The test names this class only through a built string, never a class literal, so nothing in
     * it makes the JVM load the class.
     */
    static class NeverLoaded extends Square {
        void grow(int by) {
        }
    }

    private static ClassInfoFactory factory;

    @BeforeAll
    static void start() throws Exception {
        // The boot side is started before the factory is fetched.
        BciEngineServiceTest.startBootSide();
        factory = ClassInfoFactory.getInstance(
                BciEngineServiceTest.proxy(InstrumentationService.class, new HashMap<String, Object>()));
    }

    @Test
    void classFileIsReadWithoutLoadingTheClass() throws Exception {
        // Probe exposes findLoadedClass, so the test can afterwards check that this loader defined
        // nothing.
        Probe loader = new Probe(getClass().getClassLoader());
        String name = getClass().getName() + "$NeverLoaded";
        // The slash-form name goes in, and getName2 below gives the dotted form back.
        ClassMetadata md = factory.transformClassBytes(name.replace('.', '/'),
                BciEngineServiceTest.classFile(getClass().getClassLoader(), name), loader);
        assertEquals(name, md.getName2());
        assertEquals(Square.class.getName(), md.getSuperName());
        assertFalse(md.isInterface());
        // Both name and descriptor must match: grow(int) is found, but "(J)V", which takes a long,
        // is not.
        assertTrue(md.hasMethod("grow", "(I)V"));
        assertFalse(md.hasMethod("grow", "(J)V"));
        // A null here shows that reading the metadata did not define the class through the loader.
        assertEquals(null, loader.loaded(name));
    }

    @Test
    void hierarchyOfLoadedClassesAnswersSubclassAndInterfaceQuestions() {
        ClassMetadata square = factory.loadClassMetadata(Square.class);
        ClassMetadata base = factory.loadClassMetadata(Base.class);
        ClassMetadata shape = factory.loadClassMetadata(Shape.class);
        assertTrue(square.isSubclassOf(base));
        assertFalse(base.isSubclassOf(square));
        assertTrue(square.implementsInterface(shape));
        // Runnable is declared by Square, not Base, so an interface added by a subclass does not
        // show up on its superclass.
        assertFalse(base.implementsInterface(factory.loadClassMetadata(Runnable.class)));
        assertTrue(shape.isInterface());
        // Square's interface names include Shape, which it gets from Base, as well as the Runnable
        // it declares. Sets are compared so that order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList(Shape.class.getName(), Runnable.class.getName())),
                new HashSet<String>(Arrays.asList(square.getInterfaceNames())));
        assertTrue(base.isOuterOf(square));
    }

    static class Probe extends ClassLoader {
        Probe(ClassLoader parent) {
            super(parent);
        }

        Class<?> loaded(String name) {
            return findLoadedClass(name);
        }
    }
}
