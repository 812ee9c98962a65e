/*
 * Writes agent log text to size-limited files in one directory, or holds it in memory until a
 * directory is known. The constructor fixes a name prefix and a creation timestamp; with a running
 * index these form every file name. open() checks the directory, deletes old file groups, creates
 * the file for the current index and writes any held text into it. rotateIfNeeded later swaps
 * currentStream to the next indexed file and deletes older indexes. Each new stream also gets a
 * fresh StreamLogger in logger, which is registered with LoggerRegistry.
 */
package com.fenvetra.ee.agent.util;

import org.apache.commons.io.output.TeeOutputStream;
import com.fenvetra.ee.agent.appagent.kernel.spi.LoggerRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.configuration.ConfigurationHolder;
import com.fenvetra.ee.util.SystemInfo;
import com.fenvetra.ee.util.logging.Logger;
import com.fenvetra.ee.util.logging.StreamLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledHandle;
import com.fenvetra.ee.util.string.StringConfigParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FileLogger
  implements AgentLogger3
{
  public static final String DATE_FORMAT;
  private static final String LINE_SEPARATOR;
  private static final String CONSOLE_TEE_PROPERTY;
  /**
   * Stream every write method uses. It starts as a wrapper around System.out, so text written
   * before open() reaches the console. It is null while pendingBuffer holds text and is swapped
   * atomically during rotation.
   */
  private final AtomicReference<PrintStream> currentStream;
  private final AtomicReference<Logger> logger = new AtomicReference(new StreamLogger(""));
  private final String fileNamePrefix;
  /**
   * Formatted once per instance, so all files of one logger share it and differ only by index.
   */
  private final String timestamp;
  private File logDirectory;
  /**
   * Size limit for every file after index 0; a value of zero or less also stops the periodic flush
   * task at the next open().
   */
  private long maxFileSize;
  /**
   * Read both by rotateIfNeeded, as a count of indexes to keep, and by deleteOldFiles, as a count
   * of file groups; left at 0, deleteOldFiles removes every matching file.
   */
  int maxBackups;
  private int fileIndex = 0;

  private ScheduledHandle flushTask = null;

  private FileOperation rotationListener = null;
  /**
   * Size limit for the index-0 file only, set through setMaxTotalSize.
   */
  private long firstFileSize;
  private File currentFile;
  /**
   * Non-null means text is kept here instead of being written; open() with a directory writes it
   * out and clears it.
   */
  StringBuilder pendingBuffer = null;
  /**
   * 3 * 1024 * 1024 characters.
   */
  private static final int MAX_BUFFER_LENGTH = 3145728;
  private boolean enabled;
  private static final String[] strings;

  // Decodes the string table
  static
  {
    String[] decodedStrings = new String[34];
    DATE_FORMAT = decodeString(toXorChars(""));
    CONSOLE_TEE_PROPERTY = decodeString(toXorChars(""));
    decodedStrings[0] = decodeString(toXorChars(""));
    decodedStrings[1] = decodeString(toXorChars(""));
    decodedStrings[2] = decodeString(toXorChars(""));
    decodedStrings[3] = decodeString(toXorChars(""));
    decodedStrings[4] = decodeString(toXorChars(""));
    decodedStrings[5] = decodeString(toXorChars(""));
    decodedStrings[6] = decodeString(toXorChars(""));
    decodedStrings[7] = decodeString(toXorChars(""));
    decodedStrings[8] = decodeString(toXorChars(""));
    decodedStrings[9] = decodeString(toXorChars(""));
    decodedStrings[10] = decodeString(toXorChars(""));
    decodedStrings[11] = decodeString(toXorChars(""));
    decodedStrings[12] = decodeString(toXorChars(""));
    decodedStrings[13] = decodeString(toXorChars(""));
    decodedStrings[14] = decodeString(toXorChars(""));
    decodedStrings[15] = decodeString(toXorChars(""));
    decodedStrings[16] = decodeString(toXorChars(""));
    decodedStrings[17] = decodeString(toXorChars(""));
    decodedStrings[18] = decodeString(toXorChars(""));
    decodedStrings[19] = decodeString(toXorChars(""));
    decodedStrings[20] = decodeString(toXorChars(""));
    decodedStrings[21] = decodeString(toXorChars(""));
    decodedStrings[22] = decodeString(toXorChars(""));
    decodedStrings[23] = decodeString(toXorChars(""));
    decodedStrings[24] = decodeString(toXorChars(""));
    decodedStrings[25] = decodeString(toXorChars(""));
    decodedStrings[26] = decodeString(toXorChars(""));
    decodedStrings[27] = decodeString(toXorChars(""));
    decodedStrings[28] = decodeString(toXorChars(""));
    decodedStrings[29] = decodeString(toXorChars(""));
    decodedStrings[30] = decodeString(toXorChars(""));
    decodedStrings[31] = decodeString(toXorChars(""));
    decodedStrings[32] = decodeString(toXorChars(""));
    decodedStrings[33] = decodeString(toXorChars(""));
    strings = decodedStrings;
    // Appended after each line that println keeps in pendingBuffer.
    LINE_SEPARATOR = SystemInfo.getSystemProperty(decodeString(toXorChars("")));
  }

  /**
   * A null directory leaves logDirectory null, so a later open() keeps text in memory instead of
   * creating a file.
   */
  public FileLogger(String directory, String fileNamePrefix)
  {
    boolean flowFlag = AgentFlags.flowFlag;
    this.currentStream = new AtomicReference(new PrintStream(System.out));
    if (directory != null)
      this.logDirectory = new File(directory);
    this.fileNamePrefix = fileNamePrefix;
    this.timestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
    if (flowFlag)
      AgentFlags.flowToggle = !AgentFlags.flowToggle;
  }

  /**
   * Reopens at once, so held text goes to the new directory; the checked IOException is rethrown
   * unchecked. The argument must be non-null, since File rejects a null path.
   */
  public void setDirectory(String directory)
  {
    this.logDirectory = new File(directory);
    try
    {
      open();
    }
    catch (IOException exception)
    {
      throw new RuntimeException(exception);
    }
  }

  /**
   * Holds a single listener; a second call replaces the first. rotateIfNeeded passes it each file
   * that has just been closed.
   */
  public void addHandler(FileOperation listener)
  {
    this.rotationListener = listener;
  }

  public void open()
    throws IOException
  {
    // Both references are cleared, so the write methods must test pendingBuffer before touching
    // currentStream.
    if (this.logDirectory == null)
    {
      this.currentStream.set(null);
      this.logger.set(null);
      this.pendingBuffer = new StringBuilder();
      return;
    }
    if ((!this.logDirectory.exists()) && (!this.logDirectory.mkdirs()))
      throw new IOException(strings[3] + this.logDirectory);
    if ((!this.logDirectory.canWrite()) || (!this.logDirectory.canRead()))
      throw new IOException(strings[4] + this.logDirectory);
    // Runs on every open, so a size set by setMaxFileSize only starts or stops the task here.
    updateFlushTask();
    PrintStream stream = createStream();
    this.currentStream.set(stream);
    // All held text goes out in one println, and buffering ends for later writes.
    if (this.pendingBuffer != null)
    {
      this.currentStream.get().println(this.pendingBuffer.toString());
      this.pendingBuffer = null;
    }
  }

  private void updateFlushTask()
  {
    // Schedules a RunTask on this logger every 15 seconds, only when a size limit is set and no
    // task exists yet.
    if ((this.maxFileSize > 0L) && (this.flushTask == null))
    {
      this.flushTask = ConfigurationHolder.getServiceComponent().schedule(new RunTask(this), 15L, 15L, AgentTimeUnit.SECONDS);
      if (!AgentFlags.flowFlag)
        return;
    }
    if ((this.maxFileSize <= 0L) && (this.flushTask != null))
    {
      this.flushTask.cancel(false);
      this.flushTask = null;
    }
  }

  /**
   * Returns true only when it switched files. It needs a successful open() with a directory first,
   * since currentFile is dereferenced without a null check.
   */
  public boolean rotateIfNeeded()
    throws FileNotFoundException
  {
    if ((this.currentFile.exists()) && (this.currentStream.get() != null))
    {
      // Example: firstFileSize 1000 and maxFileSize 500 mean file 0 rotates at 1000 bytes and each
      // later file at 500.
      long sizeLimit = this.fileIndex == 0 ? this.firstFileSize : this.maxFileSize;
      // Flushing first makes File.length() include bytes still held by the stream.
      this.currentStream.get().flush();
      if (this.currentFile.length() >= sizeLimit)
      {
        File nextFile = new File(buildFileName(this.fileIndex + 1));
        // The next file is opened and published before the old stream is closed, so writers pick
        // up the new stream on their next write.
        PrintStream previousStream = this.currentStream.getAndSet(new PrintStream(new FileOutputStream(nextFile, false), true));
        this.fileIndex += 1;
        previousStream.close();
        this.logger.set(new StreamLogger("", this.currentStream.get()));
        LoggerRegistry.register(this.logger.get());
        // Called before currentFile moves on, so the listener receives the finished file.
        if (this.rotationListener != null)
          this.rotationListener.apply(this.currentFile, false);
        this.currentFile = nextFile;
        // Deletes indexes 1 up to fileIndex - maxBackups + 1 and never index 0. Example:
        // maxBackups 5 and fileIndex 6 gives index < 3, so files 1 and 2 go, keeping 0 and 3
        // through 6.
        for (int index = 1; index < this.fileIndex - (this.maxBackups - 2); index++)
        {
          File oldFile = new File(buildFileName(index));
          if (oldFile.exists())
            oldFile.delete();
          if (AgentFlags.flowFlag)
            break;
        }
        return true;
      }
    }
    return false;
  }

  private String buildFileName(int index)
  {
    // The empty literals add nothing; the name is directory, prefix, timestamp, index and a fixed
    // ending from the table.
    return this.logDirectory + File.separator + this.fileNamePrefix + "" + this.timestamp + "" + index + strings[18];
  }

  // Groups consecutive files whose names differ only in the third part and deletes the oldest groups
  private void deleteOldFiles()
  {
    boolean flowFlag = AgentFlags.flowFlag;
    File[] files = this.logDirectory.listFiles(new PrefixFilenameFilter(this));
    // listFiles returns null when the directory cannot be listed; that case and an empty list both
    // delete nothing.
    if ((files == null) || (files.length == 0))
      return;
    List<File> sortedFiles = Arrays.asList(files);
    // Grouping below compares only neighbours, so it depends on this order placing files of one
    // set next to each other.
    Collections.sort(sortedFiles, new FileNameComparator(this));
    List<List<File>> groups = new LinkedList<List<File>>();
    List<File> group = new LinkedList<File>();
    groups.add(group);
    for (File file : sortedFiles)
    {
      grouping:
      {
        if (group.isEmpty())
        {
          group.add(file);
          if (!flowFlag)
            break grouping;
        }
        // Names are split on a pattern from the table. Two files join a group only when both give
        // exactly four parts and parts 0, 1 and 3 match; part 2 may differ.
        String[] lastNameParts = group.get(group.size() - 1).getName().split(strings[2]);
        String[] nameParts = file.getName().split(strings[2]);
        if ((lastNameParts.length == 4) && (nameParts.length == 4) && (lastNameParts[0].equals(nameParts[0])) && (lastNameParts[1].equals(nameParts[1])) && (lastNameParts[3].equals(nameParts[3])))
        {
          group.add(file);
          if (!flowFlag)
            break grouping;
        }
        // Any other file starts a new group.
        group = new LinkedList<File>();
        group.add(file);
        groups.add(group);
      }
      if (flowFlag)
        break;
    }
    // Deletes groups from the front of the sorted order while excessGroups >= 0. Example: 7 groups
    // and maxBackups 5 gives 2, deleting groups 0, 1 and 2 and leaving 4; with fewer groups than
    // maxBackups nothing is deleted.
    int excessGroups = groups.size() - this.maxBackups;
    int groupIndex = 0;
    while (excessGroups >= 0 && groupIndex < groups.size())
    {
      for (File file : groups.get(groupIndex++))
      {
        file.delete();
        if (flowFlag)
          break;
      }
      excessGroups--;
      if (flowFlag)
        return;
    }
  }

  /**
   * Opens the file for the current fileIndex, truncating it, with autoflush on. It writes a
   * three-line header and registers a new StreamLogger. An unwritable directory prints a message
   * to stdout and throws.
   */
  private PrintStream createStream()
    throws IOException
  {
    PrintStream stream;
    deleteOldFiles();
    OutputStream teeStream = null;
    this.currentFile = new File(buildFileName(this.fileIndex));
    if (this.logDirectory.canWrite())
    {
      // Output is copied to the console as well only when the named system property equals a fixed
      // value from the table.
      if (StringConfigParser.equalsNullSafe(SystemInfo.getSystemProperty(CONSOLE_TEE_PROPERTY), strings[28]))
      {
        teeStream = new TeeOutputStream(new FileOutputStream(this.currentFile, false), ConsoleOutput.getStream());
        stream = new PrintStream(teeStream, true);
      }
      else
      {
        stream = new PrintStream(new FileOutputStream(this.currentFile, false), true);
      }
      this.logger.set(new StreamLogger("", stream));
      stream.println(strings[32]);
      stream.println(strings[27] + new Date());
      stream.println(strings[32]);
      LoggerRegistry.register(this.logger.get());
      return stream;
    }
    String message = strings[26] + this.currentFile.getAbsolutePath() + strings[30] + strings[29] + strings[24] + this.logDirectory + strings[25];
    System.out.println(message);
    System.out.println(strings[31]);
    throw new IOException(message);
  }

  private String currentTimestamp()
  {
    // The Date's toString form followed by a fixed separator from the table.
    return "" + new Date() + strings[0];
  }

  /**
   * Writes directly when no text is held. Otherwise it appends while the held text is under
   * MAX_BUFFER_LENGTH, and past that appends a fixed marker in place of the text. The check comes
   * before the append, so one call can push the length past the limit.
   */
  public void print(String text)
  {
    boolean flowFlag = AgentFlags.flowFlag;
    if (this.pendingBuffer == null)
    {
      this.currentStream.get().print(text);
      if (!flowFlag)
        return;
    }
    if (this.pendingBuffer.length() < MAX_BUFFER_LENGTH)
    {
      this.pendingBuffer.append(text);
      if (!flowFlag)
        return;
    }
    this.pendingBuffer.append(strings[9]);
  }

  public void println(String text, boolean flag)
  {
    boolean flowFlag = AgentFlags.flowFlag;
    if (this.pendingBuffer == null)
    {
      this.currentStream.get().println(text);
      if (!flowFlag)
        return;
    }
    if (this.pendingBuffer.length() < MAX_BUFFER_LENGTH)
    {
      // Appends LINE_SEPARATOR itself, since held text gets no line ends from a stream.
      this.pendingBuffer.append(text).append(LINE_SEPARATOR);
      if (!flowFlag)
        return;
    }
    this.pendingBuffer.append(strings[9]);
  }

  /**
   * Unlike print and println, this drops the text while output is held, so text logged through it
   * before a directory is opened is lost.
   */
  public void printLine(String text)
  {
    if (this.pendingBuffer == null)
      this.currentStream.get().println(text);
  }

  public void printTimestamped(String text)
  {
    if (this.pendingBuffer == null)
      this.currentStream.get().println(currentTimestamp() + text);
  }

  /**
   * The log methods below add a timestamp and a label from the table, then go through println, so
   * their text is held in memory like other lines.
   */
  public void log(String text)
  {
    println(currentTimestamp() + text, true);
  }

  public void logError(String text)
  {
    println(currentTimestamp() + strings[14] + text, true);
  }

  public void debug(String text)
  {
    println(currentTimestamp() + strings[10] + text, true);
  }

  public void warn(String text)
  {
    // The leading newline separates the warning from whatever was printed before it.
    println("\n" + currentTimestamp() + strings[23] + text, true);
  }

  public void logLocation(String className, String methodName, String label, int line)
  {
    println(strings[12] + label + strings[8] + className + "" + methodName + strings[7] + line, true);
  }

  public void logLocationRange(String className, String methodName, String label, int startLine, int endLine)
  {
    println(strings[6] + label + strings[8] + className + "" + methodName + strings[7] + startLine + strings[5] + endLine, true);
  }

  public void logDetail(String text)
  {
    printLine(strings[19] + text);
  }

  public void logFlag(boolean value)
  {
    printLine(value ? strings[17] : strings[16]);
  }

  public void logMessage(String text)
  {
    printLine(strings[1] + text);
  }

  /**
   * rule must be non-null, since toString is called on it.
   */
  public void logInstrumentation(String text, InstrumentationRule rule)
  {
    println(strings[20] + text + strings[21] + rule.toString() + "", true);
  }

  /**
   * Goes through print, so no line end is added after the text.
   */
  public void logTimed(String text)
  {
    print(currentTimestamp() + strings[15] + text);
  }

  public void printSectionStart()
  {
    print(strings[11]);
  }

  public void printSectionEnd()
  {
    print(strings[13]);
  }

  public void setMaxFileSize(long size)
  {
    this.maxFileSize = size;
  }

  public void setMaxFileCount(int count)
  {
    this.maxBackups = count;
  }

  public void logError(Throwable throwable)
  {
    // A null throwable writes nothing.
    if (throwable != null)
    {
      // printed through print, so that a trace written while output is buffered is kept for the log file
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      print(trace.toString());
    }
  }

  public void setMaxTotalSize(long size)
  {
    this.firstFileSize = size;
  }

  public void logSummary(String text)
  {
    printLine(strings[22] + text);
  }

  public void logStatus(String text)
  {
    printLine(strings[33] + text);
  }

  private static char[] toXorChars(String encodedString)
  {
    // Input longer or shorter than one character passes through unchanged; a single character is
    // XORed with a fixed value.
    char[] chars = encodedString.toCharArray();

    if (chars.length == 1)
      chars[0] ^= 'D';

    return chars;
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, changing the passed array in
   * place; for example position 7 uses 7 % 5 = 2, the 'N' key. The result is interned.
   */
  private static String decodeString(char[] encodedString)
  {
    int size = encodedString.length;
    char[] decoded = encodedString;
    for (int i = 0; i < size; i++)
    {
      char newChar = 0;

      switch( i%5 )
      {
        case 0:
          newChar = 'j';
          break;
        case 1:
          newChar = '\'';
          break;
        case 2:
          newChar = 'N';
          break;
        case 3:
          newChar = '\'';
          break;
        default:
          newChar = 'D';
          break;
      }

      decoded[i] = (char)(decoded[i] ^ newChar);
    }
    return new String(decoded).intern();
  }

  /**
   * Returns the value it stored, so a caller can set the flag and use it in one expression.
   */
  static boolean setEnabled(FileLogger fileLogger, boolean value)
  {
    fileLogger.enabled = value;
    return value;
  }

  static boolean isEnabled(FileLogger fileLogger)
  {
    return fileLogger.enabled;
  }

  static String getFileNamePrefix(FileLogger fileLogger)
  {
    return fileLogger.fileNamePrefix;
  }

  /**
   * Null until createStream has run.
   */
  static File getCurrentFile(FileLogger fileLogger) {
    return fileLogger.currentFile;
  }
}
