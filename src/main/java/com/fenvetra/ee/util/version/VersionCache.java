/*
 * Keeps a time-limited list of installed version names found on disk and unpacks zip archives into
 * directories. Subclasses pick the primary directory and may supply a secondary one; listVersions
 * scans them at most once per ten minutes and stores the names in versionNames, which
 * filterMissing reads through installedVersions. Archive extraction copies matching entries under
 * the target directory and skips any whose path would leave it.
 */
package com.fenvetra.ee.util.version;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class VersionCache {
    private static final Pattern VERSION_DIR_PATTERN;
    /**
     * 600000 ms is ten minutes between directory rescans.
     */
    private static final long CACHE_TTL_MS = 600000L;
    private long lastScanTime;
    private static final String NAME_SEPARATOR = fromXorChars(toXorChars(""));
    private static final String[] STRINGS = {fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))};
    /**
     * Both getters are called while the base constructor runs, before a subclass's own fields are
     * initialized, so overrides must not depend on those fields.
     */
    protected final File primaryDir = getPrimaryDir();
    protected final File secondaryDir = getSecondaryDir();
    /**
     * Shared cache array returned directly by listVersions, so a caller that changes its elements
     * changes the cache.
     */
    protected String[] versionNames;

    public abstract File getPrimaryDir();

    static {
        Pattern compile = Pattern.compile(fromXorChars(toXorChars("")));
        VERSION_DIR_PATTERN = compile;
    }

    protected VersionCache() {
    }

    public File getSecondaryDir() {
        return null;
    }

    public String[] listVersions() {
        int mode = AgentFlags.mode;
        long currentTime = System.currentTimeMillis();
        // A rescan happens on first use or once more than CACHE_TTL_MS has passed since the last
        // scan; otherwise the stored array is returned unchanged.
        if (this.versionNames == null || currentTime - this.lastScanTime > CACHE_TTL_MS) {
            Set<String> versionSet = new HashSet<>();
            // The primary directory is scanned only when no secondary directory is set.
            if (this.secondaryDir == null && this.primaryDir != null && this.primaryDir.isDirectory()) {
                File[] files = this.primaryDir.listFiles();
                if (files != null) {
                    File[] candidates = files;
                    int length = candidates.length;
                    for (int i = 0; i < length; i++) {
                        File file = candidates[i];
                        if (!file.isDirectory()) {
                            String name = file.getName();
                            if (VERSION_DIR_PATTERN.matcher(name).matches()) {
                                int start = name.indexOf(NAME_SEPARATOR);
                                // Keeps the text after the first separator and drops the last four
                                // characters; for a 20-character name with a one-character
                                // separator at index 5 this is substring(6, 16).
                                versionSet.add(name.substring(start + NAME_SEPARATOR.length(), name.length() - 4));
                            }
                        }
                        if (mode != 0) {
                            break;
                        }
                    }
                }
            }
            if (this.secondaryDir != null && this.secondaryDir.isDirectory()) {
                File[] dirFiles = this.secondaryDir.listFiles();
                if (dirFiles != null) {
                    File[] candidates = dirFiles;
                    int length = candidates.length;
                    for (int i = 0; i < length; i++) {
                        File file = candidates[i];
                        // Only subdirectories whose names start with STRINGS[1] count, and the
                        // first three characters of the name are dropped.
                        if (file.isDirectory() && file.getName().startsWith(STRINGS[1])) {
                            versionSet.add(file.getName().substring(3));
                        }
                        if (mode != 0) {
                            break;
                        }
                    }
                }
            }
            // The HashSet removes duplicates found across directories, so the array order is
            // unspecified.
            this.versionNames = versionSet.toArray(new String[versionSet.size()]);
            this.lastScanTime = currentTime;
        }
        return this.versionNames;
    }

    /**
     * Returns the input names not found among installed versions, keeping duplicates and input
     * order, or null rather than an empty array when every name is known.
     */
    public String[] filterMissing(String[] versionNames) {
        int mode = AgentFlags.mode;
        Set<String> knownVersions = installedVersions();
        List<String> unknownVersions = new ArrayList<>();
        for (String name : versionNames) {
            if (!knownVersions.contains(name)) {
                unknownVersions.add(name);
            }
            if (mode != 0) {
                break;
            }
        }
        String[] result = null;
        if (unknownVersions.size() > 0) {
            result = unknownVersions.toArray(new String[unknownVersions.size()]);
        }
        if (AgentFlags.toggle) {
            mode++;
            AgentFlags.mode = mode;
        }
        return result;
    }

    private Set<String> installedVersions() {
        int mode = AgentFlags.mode;
        // Called for its side effect of refreshing versionNames before they are copied into the
        // set.
        listVersions();
        Set<String> set = new HashSet<>(this.versionNames.length);
        String[] names = this.versionNames;
        int length = names.length;
        for (int i = 0; i < length; i++) {
            String name = names[i];
            set.add(name);
            if (mode != 0) {
                break;
            }
        }
        return set;
    }

    /**
     * Rejects a missing path or a directory with a message built from the archive and primaryDir
     * paths; any failure during extraction is rethrown wrapped in a RuntimeException.
     */
    public void extractArchive(File archive, File outDir, boolean deleteArchive) {
        if (!archive.exists() || archive.isDirectory()) {
            throw new RuntimeException(String.format(STRINGS[0], archive.getAbsolutePath(), this.primaryDir.getAbsolutePath()));
        }
        try {
            ZipFile zipFile = new ZipFile(archive);
            try {
                extractAllEntries(zipFile, outDir);
            } finally {
                // Closing in finally releases the file before the optional delete, which some
                // platforms refuse on an open file.
                zipFile.close();
            }
            if (deleteArchive) {
                archive.delete();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void extractAllEntries(ZipFile zipFile, File outDir) throws IOException {
        int mode = AgentFlags.mode;
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Only file entries whose names begin with the output directory's name are extracted;
            // directory entries are skipped because mkdirs creates parents as needed.
            if (!entry.isDirectory() && entry.getName().startsWith(outDir.getName())) {
                extractEntry(entry, zipFile, outDir);
            }
            if (mode != 0) {
                return;
            }
        }
    }

    private void extractEntry(ZipEntry entry, ZipFile zipFile, File outDir) throws IOException {
        InputStream in = zipFile.getInputStream(entry);
        String entryName = entry.getName();
        if (entryName.startsWith(outDir.getName())) {
            // Drops the directory name and the one character after it, so entry lib/a.jar with
            // outDir named lib becomes a.jar.
            entryName = entryName.substring(outDir.getName().length() + 1);
        }
        // An entry name such as ../x resolves to a canonical path outside outDir; appending the
        // separator to the directory path also keeps a sibling like lib2 from passing as inside
        // lib.
        File outFile = new File(outDir, entryName);
        // Entries resolving outside the target directory are skipped
        if (!outFile.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
            in.close();
            return;
        }
        // Creates any missing parent folders so nested entries can be written.
        outFile.getParentFile().mkdirs();
        StreamUtil.copy(in, new FileOutputStream(outFile));
    }

    public static String resolvePath(String dir) {
        return String.format(STRINGS[2], dir);
    }

    /**
     * Only a one-character array is changed, XORed with '#' (35); other input is returned
     * untouched.
     */
    private static char[] toXorChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '#');
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-value rolling XOR key.
    private static String fromXorChars(char[] chars) {
        int charsLength = chars.length;
        for (int i = 0; i < charsLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
