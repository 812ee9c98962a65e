package com.fenvetra.ee.agent.util;

import java.io.File;
import java.io.FilenameFilter;

// The log files of one FileLogger: those whose name starts with its prefix.
class PrefixFilenameFilter implements FilenameFilter
{
    private final FileLogger owner;

    PrefixFilenameFilter(FileLogger owner)
    {
        this.owner = owner;
    }

    public boolean accept(File dir, String name)
    {
        // The prefix is fetched on each call, so the owner's current prefix is always used.
        return name.startsWith(FileLogger.getFileNamePrefix(owner));
    }
}
