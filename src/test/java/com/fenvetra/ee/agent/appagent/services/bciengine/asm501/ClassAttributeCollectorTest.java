/*
 * Runs ClassAttributeCollector over the class files of a static nested class and of a method-local
 * class. It checks that the attribute set holds the inner-class, source-file and enclosing-method
 * entries javac writes for them. Attributes are matched by equality with freshly built value
 * objects, and the set's text serves as the failure message.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;

import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.InnerClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.OuterClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.SourceAttribute;

class ClassAttributeCollectorTest {

    static class Nested {
    }

    @Test
    void nestedClassHasItsInnerClassAndSourceAttributes() throws Exception {
        String name = internalName(Nested.class);
        ClassAttributeCollector collector = new ClassAttributeCollector(name);
        collector.collectAttributes(BciEngineServiceTest.classFile(Nested.class));
        Set<ClassAttribute> attributes = collector.getAttributes();

        // javac lists Nested in its own InnerClasses table with its outer class, its simple name
        // and ACC_STATIC, because it is a static member class.
        assertTrue(attributes.contains(new InnerClassAttribute(name, internalName(ClassAttributeCollectorTest.class), "Nested",
                Opcodes.ACC_STATIC)), attributes.toString());
        // javac records the source file's bare name, without a directory.
        assertTrue(attributes.contains(new SourceAttribute("ClassAttributeCollectorTest.java", null)),
                attributes.toString());
    }

    @Test
    void localClassNamesItsEnclosingMethod() throws Exception {
        // A local class gets an EnclosingMethod attribute naming the outer class, the method and
        // its descriptor, here "()V" because the test method takes no arguments and returns void.
        class Local {
        }
        ClassAttributeCollector collector = new ClassAttributeCollector(internalName(Local.class));
        collector.collectAttributes(BciEngineServiceTest.classFile(Local.class));

        assertTrue(collector.getAttributes().contains(new OuterClassAttribute(internalName(ClassAttributeCollectorTest.class),
                "localClassNamesItsEnclosingMethod", "()V")), collector.getAttributes().toString());
    }

    /**
     * This gives slash-separated names, with $ for nesting, such as the one for
     * ClassAttributeCollectorTest$Nested.
     */
    private static String internalName(Class<?> c) {
        return org.objectweb.asm.Type.getInternalName(c);
    }
}
