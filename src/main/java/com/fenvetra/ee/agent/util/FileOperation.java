package com.fenvetra.ee.agent.util;

import java.io.File;

/**
 * Called with a log file that FileLogger has just closed by rotation.
 */
public interface FileOperation {

    void apply(File file, boolean flag);
}
