/*
 * Tests the agent class loader built over one URL, with this test's loader as its parent. The
 * loader defines classes found at its URL itself and leaves names that match the configured regex
 * patterns, as well as JDK classes, to the parent. It defines generated bytes when the class is
 * first asked for, and it refuses to load while a transform is flagged on the current thread. The
 * patterns are static, so they are cleared after each test.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineServiceTest;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's class loader as the start creates it (the application's loader as parent).
 */
class AgentClassLoaderTest {
    /**
     * This class is found at the test classes' location, so the agent loader defines its own copy
     * of it.
     */
    public static class AgentSide {
    }

    /**
     * A pattern names this class, so the loader must return the parent's class object.
     */
    public static class ParentSide {
    }

    /**
     * Its class file bytes are given to the loader as generated code.
     */
    public static class Generated {
    }

    /**
     * Passed as the loader's third argument in every test, and as its URL in the generation test,
     * where nothing can be found on that path.
     */
    @TempDir
    File emptyDir;

    @AfterEach
    void noPatterns() {
        // The patterns are static, and resetting them keeps one test's pattern from reaching the
        // next.
        AgentClassLoader.setClassNamePatterns(null);
    }

    /**
     * Builds a loader over a single URL, using this test class's loader as its parent.
     */
    private AgentClassLoader loaderOver(URL url) {
        return AgentClassLoader.getAgentClassLoader(new URL[]{url}, getClass().getClassLoader(), emptyDir.getPath());
    }

    @Test
    void definesItsOwnClassesAndLeavesPatternNamesToItsParent() throws Exception {
        // Pattern.quote makes the name match literally, since '.' and '$' in a nested class name
        // are regex characters.
        AgentClassLoader.setClassNamePatterns(new String[]{Pattern.quote(ParentSide.class.getName())});
        AgentClassLoader loader = loaderOver(AgentSide.class.getProtectionDomain().getCodeSource().getLocation());

        Class<?> agentSide = loader.loadClass(AgentSide.class.getName());
        assertSame(loader, agentSide.getClassLoader());
        // A Class object distinct from the test's own AgentSide shows that the loader defined it
        // rather than delegating.
        assertNotSame(AgentSide.class, agentSide);
        assertSame(agentSide, loader.loadClass(AgentSide.class.getName()), "defined once");
        assertSame(ParentSide.class, loader.loadClass(ParentSide.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertTrue(loader instanceof IAgentClassLoader);
    }

    @Test
    void generatedClassIsDefinedByTheLoaderWhenFirstAskedFor() throws Exception {
        AgentClassLoader loader = loaderOver(emptyDir.toURI().toURL());
        String name = Generated.class.getName();
        // The internal name uses slashes; the loader is then asked for the dotted name.
        loader.defineGeneratedClass(name.replace('.', '/'), BciEngineServiceTest.classFile(Generated.class), null);

        Class<?> generated = loader.loadClass(name);
        assertSame(loader, generated.getClassLoader());
        assertSame(Generated.class, loaderOver(emptyDir.toURI().toURL()).loadClass(name),
                "another loader without those bytes asks its parent");
    }

    @Test
    void refusesClassLoadsWhileATransformRunsOnTheThread() throws Exception {
        AgentClassLoader loader = loaderOver(AgentSide.class.getProtectionDomain().getCodeSource().getLocation());
        // While the flag is set, even a class on the loader's own URL gives
        // ClassNotFoundException. Clearing the flag restores normal loading.
        loader.setTransformOnCurrentThread(true);
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass(AgentSide.class.getName()));
        loader.setTransformOnCurrentThread(false);
        assertSame(loader, loader.loadClass(AgentSide.class.getName()).getClassLoader());
    }
}
