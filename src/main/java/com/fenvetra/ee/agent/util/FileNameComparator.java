package com.fenvetra.ee.agent.util;

import java.io.File;
import java.util.Comparator;

// Orders a FileLogger's log files oldest first, by name within the same modification time.
class FileNameComparator implements Comparator<File>
{
    private final FileLogger owner;

    FileNameComparator(FileLogger owner)
    {
        this.owner = owner;
    }

    public int compare(File first, File second)
    {
        long a = first.lastModified();
        long b = second.lastModified();
        if (a != b)
        {
            return a < b ? -1 : 1;
        }
        // Equal modification times fall back to name order, so the same files always sort the same
        // way.
        return first.getName().compareTo(second.getName());
    }
}
