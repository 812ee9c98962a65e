package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class file transformer of the engine: the JVM hands classes to it, they pass the
 * transformation service's gate and come back to {@link #transform(ClassLoader, String, Class, byte[])}.
 */
public abstract class BciTransformer implements ClassFileTransformer {

    protected final InstrumentationService engine;
    /**
     * Copy-on-write, so listeners can be added while transforms on other threads iterate over
     * them.
     */
    protected final List<ClassListener> listeners = new CopyOnWriteArrayList<ClassListener>();
    protected volatile TransactionClassScanner kernelService;
    private volatile String writeDirectory;

    protected BciTransformer(InstrumentationService engine) {
        this.engine = engine;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // With a BciEngineService, the call passes through its gate, which calls back into the
        // four-argument transform. Otherwise that transform runs directly, and protectionDomain is
        // dropped.
        if (engine instanceof BciEngineService) {
            return ((BciEngineService) engine).transformClassBytes(this, loader, className, classBeingRedefined, classfileBuffer);
        }
        return transform(loader, className, classBeingRedefined, classfileBuffer);
    }

    /**
     * @return the rewritten class bytes, or null when the class stays as it is
     */
    public abstract byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] bytes);

    /**
     * Called for a class that is loaded without having been transformed (its transformation timed out).
     */
    public void onClassLoaded(String className, ClassLoader loader, Class<?> clazz) {
        for (ClassListener listener : listeners) {
            // Classes loaded without being transformed are reported with a method count of 0.
            listener.classTransformed(className, loader, 0);
        }
    }

    public void addListener(ClassMatcher listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setKernelService(TransactionClassScanner kernelService) {
        this.kernelService = kernelService;
    }

    /**
     * @return the directory the rewritten classes are written to, or null
     */
    public String getName() {
        return writeDirectory;
    }

    public void registerClass(String directory) {
        writeDirectory = directory;
    }

    protected void written(String className, ClassLoader loader, byte[] bytes, int methodCount) {
        // Listeners hear about the class before its bytes are written, and are told even if
        // writing fails.
        for (ClassListener listener : listeners) {
            listener.classTransformed(className, loader, methodCount);
        }
        String dir = writeDirectory;
        // A null or empty directory turns writing off. The field is read once, so a concurrent
        // change cannot split the check from the use.
        if (dir != null && dir.length() > 0) {
            // Class names use slashes, for example a/b/C is written to dir/a/b/C.class, so the
            // parent directories are created first.
            File file = new File(dir, className + ".class");
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    // Closed in finally, so a failed write does not leave the stream open.
                    out.close();
                }
            } catch (IOException ignored) {
                // the class is still loaded rewritten
            }
        }
    }
}
