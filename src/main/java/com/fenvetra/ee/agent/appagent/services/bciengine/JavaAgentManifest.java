/*
 * Finds the agent jar's manifest among the jars of a directory and reports whether it allows
 * classes to be retransformed or redefined. parseManifest always returns an instance; when no jar
 * qualifies, its attributes are empty and isRetransformationSupported gives false.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The manifest of the agent jar in the agent's install directory.
 */
class JavaAgentManifest {
    private final Attributes attributes;

    private JavaAgentManifest(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Reads the manifest of the first jar in the directory that names a premain class.
     */
    static JavaAgentManifest parseManifest(String directory) {
        // listFiles gives null when the path is not a readable directory, and then no jar is
        // tried.
        File[] files = new File(directory).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".jar")) {
                    continue;
                }
                try {
                    JarFile jar = new JarFile(file);
                    try {
                        Manifest manifest = jar.getManifest();
                        // Jars with no manifest or no Premain-Class entry are skipped; the first
                        // jar that has one wins.
                        if (manifest != null && manifest.getMainAttributes().getValue("Premain-Class") != null) {
                            return new JavaAgentManifest(manifest.getMainAttributes());
                        }
                    } finally {
                        // The jar is closed on both paths, including the early return.
                        jar.close();
                    }
                } catch (IOException ignored) {
                    // not a readable jar
                }
            }
        }
        return new JavaAgentManifest(new Attributes());
    }

    boolean isRetransformationSupported() {
        // Either flag set to true, in any letter case, is enough; a missing attribute parses as
        // false.
        return Boolean.parseBoolean(attributes.getValue("Can-Retransform-Classes"))
                || Boolean.parseBoolean(attributes.getValue("Can-Redefine-Classes"));
    }
}
