/*
 * Records a file by its name together with its upload state: whether its data still waits to be
 * uploaded, and when the last successful upload happened. equals and hashCode rely only on the
 * file name, not on the inherited id or version, so two records with the same name are equal. copy
 * duplicates every field, including id and version, while deepCopy starts from copy and then
 * resets id and version to zero.
 */
package com.fenvetra.ee.controller.api.dto;

public class File extends APersistentObject {
    private String fileName;

    /**
     * Starts true, so a newly constructed File counts as pending until setUploadPending(false) is
     * called.
     */
    private boolean uploadPending = true;

    /**
     * Stays 0 until an upload time is set.
     */
    private long lastSuccessfulUploadTime;

    @Override
    public File copy() {
        File aFile = new File();

        aFile.setId(getId());
        aFile.setVersion(getVersion());
        aFile.setFileName(getFileName());
        aFile.setLastSuccessfulUploadTime(getLastSuccessfulUploadTime());
        aFile.setUploadPending(isUploadPending());

        return aFile;
    }

    /**
     * Returns true for a file waiting for its data to be uploaded.
     */
    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * Sets whether this file is waiting for its data to be uploaded.
     *
     * @param uploadPending
     */
    public void setUploadPending(boolean uploadPending) {
        this.uploadPending = uploadPending;
    }

    /**
     * Returns the time when the data of this file was last successfully uploaded.
     */
    public long getLastSuccessfulUploadTime() {
        return lastSuccessfulUploadTime;
    }

    /**
     * Sets the time when the data of this file was last successfully uploaded.
     *
     * @param lastSuccessfulUploadTimeMillis time when the data of this file was last successfully uploaded.
     */
    public void setLastSuccessfulUploadTime(long lastSuccessfulUploadTimeMillis) {
        this.lastSuccessfulUploadTime = lastSuccessfulUploadTimeMillis;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof File) {
            File file = (File) o;
            // A null name matches only another null name. For example, two files named "a.log"
            // with different ids are equal, which agrees with hashCode below, since it hashes the
            // same field.
            return getFileName() != null ? getFileName().equals(file.getFileName()) : file.getFileName() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return fileName != null ? fileName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Joins table entries around the inherited toString, the id and the name. Entry 1 is
        // reused as the separator after each part, and entry 0 ends the text.
        return strings[2] + super.toString() + strings[1]
                + strings[3] + getId() + strings[1]
                + strings[4] + fileName + strings[1]
                + strings[0];
    }

    /**
     * After copy, sets id and version to 0 but keeps the same name and upload state. The result
     * still equals the source, because equals compares only the name.
     */
    public File deepCopy() {
        File aFile = copy();
        aFile.setId(0L);
        aFile.setVersion(0);
        return aFile;
    }
    /**
     * Holds five entries, built by the static block below and read only by toString.
     */
    private static final String[] strings;
    // Decodes the XOR-encoded string table
    static {
        String[] str = new String[5];
        char[] ch;
        char[] ch2;
        char[] ch3;
        int i;
        char[] ch4;
        int i2;
        char[] ch5;
        int i3;
        char[] ch6;
        int i4;
        char[] ch7;
        int i5;
        int index;
        ch = "".toCharArray();
        i = ch.length;
        ch2 = ch;
        for (index = 0; index < i; index = index + 1) {
            ch2[index] = (char) (ch2[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 126 : 127 : 118 : 75));
        }
        str[0] = new String(ch2).intern();
        ch3 = "".toCharArray();
        i2 = ch3.length;
        ch4 = ch3;
        for (index = 0; index < i2; index++) {
            ch4[index] = (char) (ch4[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 126 : 127 : 118 : 75));
        }
        str[1] = new String(ch4).intern();
        ch5 = "".toCharArray();
        i3 = ch5.length;
        ch6 = ch5;
        for (index = 0; index < i3; index++) {
            ch6[index] = (char) (ch6[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 126 : 127 : 118 : 75));
        }
        str[2] = new String(ch6).intern();
        ch7 = "".toCharArray();
        i4 = ch7.length;
        ch = ch7;
        for (index = 0; index < i4; index++) {
            ch[index] = (char) (ch[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 126 : 127 : 118 : 75));
        }
        str[3] = new String(ch).intern();
        ch2 = "".toCharArray();
        i5 = ch2.length;
        ch3 = ch2;
        for (index = 0; index < i5; index++) {
            ch3[index] = (char) (ch3[index] ^ (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 46 : 126 : 127 : 118 : 75));
        }
        str[4] = new String(ch3).intern();
        strings = str;
    }
}
