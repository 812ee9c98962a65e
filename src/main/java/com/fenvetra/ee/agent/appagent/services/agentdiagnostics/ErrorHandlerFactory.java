/*
 * Produces the SafeErrorHandler used for agent error reporting. Class setup decodes the name of a
 * fallback handler class and caches the boot extension instance. createHandler first asks the boot
 * extension's kernel for a diagnostics handler and builds the fallback by reflection only when
 * that yields nothing. The result can still be null when this class has no class loader.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.boot.BootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentLogger2;

public abstract class ErrorHandlerFactory {
    private static final String handlerClassName;
    private static final BootExtension bootExtension;

    static
    {
        // Each character is XORed in place with a key picked by its index modulo 5, and the
        // interned result becomes the class name passed to loadClass.
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++)
        {
            char[] buffer = chars;
            int pos = index;
            int value = chars[pos];
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 12;
                    break;
                default:

                    key = 13;
                    break;
            }
            buffer[pos] = (char)(value ^ key);
        }
        handlerClassName = new String(chars).intern();
        // Fetched once during class initialization, so createHandler never looks it up again.
        bootExtension = JavaAgentBootExtension.getInstance();
    }

    public static SafeErrorHandler createHandler(AgentLogger2 agentLogger) throws Exception
    {
        SafeErrorHandler handler = null;
        AgentKernel kernel;
        // A null extension, a null kernel or a null handler from the kernel all lead to the
        // reflective fallback.
        if (bootExtension != null)
        {
            kernel = bootExtension.getBootServiceProvider();
            if (kernel != null)
            {
                handler = kernel.getDiagnostics(agentLogger);
            }
        }
        if (handler == null)
        {
            handler = createProxyHandler(agentLogger);
        }
        return handler;
    }

    // Falls back to instantiating the handler class reflectively through this class's loader
    private static SafeErrorHandler createProxyHandler(AgentLogger2 agentLogger) throws Exception {
        SafeErrorHandler handler = null;
        ClassLoader classLoader;
        // getClassLoader returns null for classes loaded by the bootstrap loader, and in that case
        // no handler is built and null is returned.
        if ((classLoader = ErrorHandlerFactory.class.getClassLoader()) != null)
        {
            // A missing class surfaces as ClassNotFoundException through the throws clause, and a
            // class that does not implement SafeErrorHandler fails at the cast below.
            Class handlerClass = classLoader.loadClass(handlerClassName);
            // Describes a single AgentLogger2 parameter, with the caller's logger as the matching
            // argument.
            Class<?>[] parameterTypes = new Class[]{AgentLogger2.class};
            Object arguments = agentLogger;
            Object obj = ReflectionUtil.newInstanceWithArgs(handlerClass, parameterTypes, arguments);
            handler = (SafeErrorHandler)obj;
        }
        return handler;
    }
}
