/*
 * Records annotation element values into maps, lists and AnnotationData objects while passing each
 * event it handles on to a delegate AnnotationVisitor, so annotations are captured in the same
 * pass that feeds the delegate. Each constructor sets the mode for one nesting level: a top-level
 * annotation, a nested annotation stored by element name, an array value, or an annotation that is
 * an array element. visitAnnotation and visitArray create child collectors that write into this
 * collector's map or list, and each child publishes its result to its parent only in visitEnd.
 * Top-level results are appended as AnnotationData to the list supplied by the caller.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EnumValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to collect all annotation values in a single step.
 */
public final class AnnotationValueCollector extends AnnotationVisitor
{
    /**
     * Every visit call is forwarded here before the value is recorded, so the delegate sees the
     * same event stream it would without this collector.
     */
    private AnnotationVisitor delegate;

    private Map<String, Object> values;
    /**
     * Used only in array mode; there values stays null and elements collect here in visiting
     * order.
     */
    private List<Object> arrayValues;
    private boolean inArrayValue;

    private String descriptor;
    private String name;
    private boolean visible;
    private List<AnnotationData> annotations;

    /**
     * The map of the enclosing collector, which visitEnd fills under the element name held in
     * descriptor.
     */
    private Map<String, Object> parentValues;
    /**
     * The element list of an enclosing array collector, which visitEnd appends this annotation's
     * data to.
     */
    private List<Object> parentArrayValues;
    private boolean inMapValue;
    private boolean inListValue;

    public AnnotationValueCollector(AnnotationVisitor delegate, final String name, boolean visible,
                                    List<AnnotationData> annotations)
    {
        super(Opcodes.ASM9);

        this.delegate = delegate;
        this.name = name;
        this.visible = visible;
        this.annotations = annotations;
        this.values = new HashMap<String, Object>();
    }

    public AnnotationValueCollector(AnnotationVisitor delegate, final String name, final String descriptor,
                                    Map<String, Object> valueHolder)
    {
        super(Opcodes.ASM9);

        // Nested annotations never set visible, so their AnnotationData always carries false.
        inMapValue = true;

        // the element name is the key in the parent, the annotation descriptor goes into AnnotationData
        this.delegate = delegate;
        this.descriptor = name;
        this.name = descriptor;
        this.parentValues = valueHolder;
        this.values = new HashMap<String, Object>();
    }

    public AnnotationValueCollector(AnnotationVisitor delegate, final String name, Map<String, Object> valueHolder)
    {
        super(Opcodes.ASM9);

        // In this mode visitEnd stores the collected elements in the parent map under the array's
        // element name.
        inArrayValue = true;

        this.delegate = delegate;
        this.descriptor = name;
        this.parentValues = valueHolder;
        this.arrayValues = new ArrayList<Object>();
    }

    public AnnotationValueCollector(AnnotationVisitor delegate, final String name, final String descriptor,
                                    List<Object> valueHolder)
    {
        super(Opcodes.ASM9);

        inListValue = true;

        // the element name is kept as key, the annotation descriptor goes into AnnotationData
        this.delegate = delegate;
        this.descriptor = name;
        this.name = descriptor;
        this.parentArrayValues = valueHolder;
        this.values = new HashMap<String, Object>();
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, final String descriptor)
    {
        // Array elements have no names of their own, so a nested annotation inside an array is
        // added to the list rather than keyed in the map.
        if (inArrayValue)
        {
            return new AnnotationValueCollector(delegate.visitAnnotation(name, descriptor), name, descriptor,
                                                arrayValues);
        } else
        {
            return new AnnotationValueCollector(delegate.visitAnnotation(name, descriptor), name, descriptor, values);
        }
    }

    @Override
    public AnnotationVisitor visitArray(final String name)
    {
        return new AnnotationValueCollector(delegate.visitArray(name), name, values);
    }

    @Override
    public void visitEnum(final String name, final String descriptor, final String value)
    {
        this.delegate.visitEnum(name, descriptor, value);
        // Enum constants are stored as EnumValue holding the enum type descriptor and the constant
        // name, not as resolved enum objects.
        if (inArrayValue)
        {
            this.arrayValues.add(new EnumValue(descriptor, value));
        } else
        {
            this.values.put(name, new EnumValue(descriptor, value));
        }
    }

    @Override
    public void visit(final String name, final Object value)
    {
        this.delegate.visit(name, value);
        if (inArrayValue)
        {
            this.arrayValues.add(value);
        } else
        {
            this.values.put(name, value);
        }
    }

    @Override
    public void visitEnd()
    {
        AnnotationData data;
        // The delegate is ended first, then the result is pushed to exactly one target chosen by
        // the mode flags.
        delegate.visitEnd();
        if (inArrayValue)
        {
            // The list is turned into an Object[]; for example, a String array visited as "a" then
            // "b" reaches the parent as Object[] {"a", "b"}.
            parentValues.put(descriptor, arrayValues.toArray());
        } else if (inMapValue)
        {
            data = new AnnotationData(name, visible, values);
            parentValues.put(descriptor, data);
        } else if (inListValue)
        {
            data = new AnnotationData(name, visible, values);
            parentArrayValues.add(data);
        } else
        {
            data = new AnnotationData(name, visible, values);
            annotations.add(data);
        }
    }
}
