/*
 * Gathers a class's class-level attributes (source, inner class, outer class and other attribute
 * types) into a set that callers read through getAttributes. collectAttributes must be called
 * first, since it creates the set and drives a ClassReader over the bytes, calling back into the
 * visit methods below; each call starts from an empty set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.InnerClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.OuterClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.SourceAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.UnknownAttribute;

import java.util.HashSet;
import java.util.Set;

public class ClassAttributeCollector extends ClassVisitor implements AttributeSource
{
    private Set<ClassAttribute> attributes;
    private final String className;

    public ClassAttributeCollector(final String className)
    {
        super(Opcodes.ASM9);
        this.className = className;
    }

    public void collectAttributes(final byte[] bytes)
    {
        attributes = new HashSet<ClassAttribute>();
        // SKIP_CODE and SKIP_FRAMES avoid parsing method bodies and stack map frames, which none
        // of these callbacks use.
        new ClassReader(bytes).accept(this, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    }

    public Set<ClassAttribute> getAttributes()
    {
        // A copy is returned so callers cannot change the collected set; calling this before
        // collectAttributes fails because the set is still null.
        return new HashSet<ClassAttribute>(attributes);
    }

    String getClassName()
    {
        return className;
    }

    @Override
    public void visitAttribute(Attribute attribute)
    {
        // Only the attribute's type name is kept; its content is dropped.
        attributes.add(new UnknownAttribute(attribute.type));
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access)
    {
        attributes.add(new InnerClassAttribute(name, outerName, innerName, access));
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor)
    {
        attributes.add(new OuterClassAttribute(owner, name, descriptor));
    }

    @Override
    public void visitSource(String source, String debug)
    {
        attributes.add(new SourceAttribute(source, debug));
    }
}
