/*
 * Scheduled task that asks its owning FileLogger to rotate its file when needed. After a check
 * that does not throw it marks the owner disabled. If the check throws while the owner is
 * disabled, it re-enables the owner and prints one formatted line built from the file name prefix,
 * the current file's absolute path and the exception message.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ScheduledTask;

class RunTask implements ScheduledTask
{
    final FileLogger owner;
    private static final String text = decode("");

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    RunTask(final FileLogger owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        try
        {
            owner.rotateIfNeeded();
            FileLogger.setEnabled(owner, false);
        }
        catch (Exception e)
        {
            // The enabled flag limits reporting: after the first failure sets it, later failures
            // print nothing until a run that does not throw clears it again.
            if (!FileLogger.isEnabled(owner))
            {
                FileLogger.setEnabled(owner, true);
                // text is the format pattern, filled with prefix, absolute path and exception
                // message in that order.
                owner
                        .printLine(String.format(text, FileLogger.getFileNamePrefix(
                                                owner), FileLogger.getCurrentFile(owner).getAbsolutePath(), e
                                        .getMessage()));
            }
        }
    }
}
