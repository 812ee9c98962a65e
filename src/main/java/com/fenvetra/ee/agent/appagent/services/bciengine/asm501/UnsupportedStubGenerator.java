/*
 * Loads the existing class file for newClassName, adds a method that throws
 * UnsupportedOperationException for each template method it lacks, and defines the rewritten
 * bytes. initialize calls loadBytes, which parses the class file into classNode and then runs
 * addMissingMethods. findMethod from the base returns null for an absent method and throws when a
 * method is present with the wrong return type or visibility. loadBytes overwrites classNode on
 * each call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * Generates a class from its class file and adds a stub throwing UnsupportedOperationException
 * for every method of the template class that the class file lacks.
 */
public class UnsupportedStubGenerator extends TemplateClassBase implements ClassLoaderHook {

    private static final String unsupportedExceptionName;

    private static final String[] strings;

    /**
     * The generator's own protection domain is handed to defineGeneratedClass, so the defined
     * class shares it.
     */
    private static final ProtectionDomain pd;

    static {
        strings = new String[]{decode(""), decode(""), decode("")};
        unsupportedExceptionName = Type.getInternalName(UnsupportedOperationException.class);
        pd = ownProtectionDomain();
    }

    private Class<?> templateClass;
    private ClassNode classNode;

    /**
     * @param newClassName name of the class to load and define
     * @param tt           template class whose methods must exist
     */
    public UnsupportedStubGenerator(String newClassName, Class<?> tt) {
        super(newClassName);
        templateClass = tt;
    }

    public void initialize(ClassLoader classLoader) {
        // The loader must be an IAgentClassLoader; the cast fails for any other loader.
        byte[] bt = loadBytes(classLoader);
        ((IAgentClassLoader) classLoader).defineGeneratedClass(newClassName, bt, pd);
    }

    public byte[] loadBytes(ClassLoader classLoader) {
        classNode = loadClassNode(newClassName, classLoader);
        addMissingMethods();

        // Maxs are always recomputed for the added stubs. Frames are computed only for version 1.6
        // or later class files, which are the versions that carry stack map frames.
        int flags = ClassWriter.COMPUTE_MAXS;
        if (classNode.version >= Opcodes.V1_6) {
            flags |= ClassWriter.COMPUTE_FRAMES;
        }
        ClassWriter cw = new ClassWriter(flags);

        classNode.accept(cw);
        return cw.toByteArray();
    }

    private void addMissingMethods() {
        boolean controlFlag = AgentFlags.controlFlag != 0;
        // Declared methods only; inherited template methods are not checked. The visibility bits
        // of Method modifiers equal the ACC values that ACCESS_MASK keeps.
        Method[] mn = templateClass.getDeclaredMethods();
        for (Method aMn : mn) {
            Method m = aMn;
            Type retType = Type.getReturnType(m);
            Type[] argTypes = Type.getArgumentTypes(m);

            MethodNode methodNode = findMethod(
                    classNode.methods, m.getName(), argTypes, m.getModifiers() & ACCESS_MASK, retType
            );

            if (methodNode == null) {
                // create unsupported stub
                methodNode = createStubMethod(m.getName(), m.getModifiers() & ACCESS_MASK, argTypes, retType);
                if (methodNode != null) {
                    classNode.methods.add(methodNode);
                }
            }

            if (controlFlag) {
                break;
            }
        }
    }

    /**
     * The stub declares that it throws UnsupportedOperationException. Its body does new, dup,
     * loads a message formatted with the method name, calls the one-String constructor and throws.
     * Stack size is left to COMPUTE_MAXS.
     */
    private MethodNode createStubMethod(String nm, int access, Type args[], Type retType) {
        String descriptor = Type.getMethodDescriptor(retType, args);
        MethodNode mn = new MethodNode(
                access, nm, descriptor, null, new String[]{unsupportedExceptionName}
        );
        InsnList il = mn.instructions;

        // new UnsupportedOperationException(*m*)
        il.add(new TypeInsnNode(Opcodes.NEW, unsupportedExceptionName));
        il.add(new InsnNode(Opcodes.DUP));
        il.add(new LdcInsnNode(String.format(strings[2], nm)));
        il.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, unsupportedExceptionName, strings[0],
                                  Type.getMethodDescriptor(
                                          Type.VOID_TYPE, new Type[]{Type.getType(String.class)}
                                  )
        ));
        // throw it
        il.add(new InsnNode(Opcodes.ATHROW));

        // Prints the added method's name and descriptor and the class name to standard output.
        System.out.println(String.format(strings[1], nm, descriptor, newClassName));
        return mn;
    }

    private static ProtectionDomain ownProtectionDomain() {
        return UnsupportedStubGenerator.class.getProtectionDomain();
    }

    /**
     * Same in-place XOR as the base class decode, with its own five keys chosen by index modulo 5.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
