package com.fenvetra.ee.agent.appagent;

import java.io.InputStream;
import java.security.ProtectionDomain;

/**
 * What the agent's own class loader offers to the agent's classes.
 */
public interface IAgentClassLoader {
    Class<?> findBootstrapClassWithReflection(String name) throws ClassNotFoundException;

    InputStream getBootstrapResource(String resource) throws Throwable;

    void defineGeneratedClass(String className, byte[] classBytes, ProtectionDomain protectionDomain);
}
