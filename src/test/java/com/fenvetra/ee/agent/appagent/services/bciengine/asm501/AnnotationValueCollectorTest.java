/*
 * Reads the compiled Annotated class with ASM, takes the Marked annotation on run, and replays it
 * into an AnnotationValueCollector. The collector records an AnnotationData and forwards every
 * value to a delegate AnnotationNode. The assertions cover each value kind that Marked uses (a
 * string, an int array, an enum and a nested annotation), and they check that the delegate got as
 * many values as the original node holds.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EnumValue;

class AnnotationValueCollectorTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Inner {
        String value();
    }

    /**
     * One member of each value kind means a single use exercises string, array, enum and
     * nested-annotation handling.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marked {
        String name();

        int[] sizes();

        RetentionPolicy policy();

        Inner inner();
    }

    static class Annotated {
        @Marked(name = "x", sizes = {1, 2}, policy = RetentionPolicy.CLASS, inner = @Inner("in"))
        void run() {
        }
    }

    @Test
    void valuesOfAnAnnotationAreCollectedInOneStep() throws Exception {
        ClassNode cn = new ClassNode();
        // Flags of 0 keep every attribute, including the runtime-visible annotations read below.
        new ClassReader(BciEngineServiceTest.classFile(Annotated.class)).accept(cn, 0);
        MethodNode run = null;
        for (MethodNode mn : cn.methods) {
            if (mn.name.equals("run")) {
                run = mn;
            }
        }
        // run carries only Marked, and RUNTIME retention puts it among the visible annotations, so
        // index 0 is it.
        AnnotationNode node = run.visibleAnnotations.get(0);
        List<AnnotationData> collected = new ArrayList<AnnotationData>();
        AnnotationNode copy = new AnnotationNode(node.desc);
        // The node's accept replays each value into the collector, which passes it on to the copy.
        node.accept(new AnnotationValueCollector(copy, node.desc, true, collected));

        assertEquals(1, collected.size());
        assertEquals(Type.getDescriptor(Marked.class), collected.get(0).getName());
        Map<String, ?> values = collected.get(0).getValues();
        assertEquals("x", values.get("name"));
        // The int array comes back as boxed elements in an Object array, here {1, 2}.
        assertArrayEquals(new Object[] {1, 2}, (Object[]) values.get("sizes"));
        // Enum values are kept as EnumValue, which holds the constant's name ("CLASS") rather than
        // a RetentionPolicy.
        assertEquals("CLASS", ((EnumValue) values.get("policy")).getValue());
        // A nested annotation becomes its own AnnotationData, named by its type descriptor and
        // holding its own values.
        AnnotationData inner = (AnnotationData) values.get("inner");
        assertEquals(Type.getDescriptor(Inner.class), inner.getName());
        assertEquals("in", inner.getValues().get("value"));
        // AnnotationNode.values alternates names and values, so equal sizes mean the same number
        // of entries reached the delegate.
        assertEquals(node.values.size(), copy.values.size(), "the delegate sees every value");
    }
}
