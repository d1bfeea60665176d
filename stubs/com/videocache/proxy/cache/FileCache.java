// Stand-in for the video-cache proxy library: a file that a download is appended to, named "<name>.download" until complete() gives it its own name.
package com.videocache.proxy.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCache {
    private static final String TEMP_POSTFIX = ".download";

    public File file;
    private RandomAccessFile dataFile;

    public FileCache(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create cache directory " + dir);
        }
        this.file = file.exists() ? file : new File(file.getParentFile(), file.getName() + TEMP_POSTFIX);
        this.dataFile = new RandomAccessFile(this.file, isCompleted() ? "r" : "rw");
    }

    /** Bytes cached so far. */
    public synchronized long available() throws IOException {
        return dataFile.length();
    }

    /** Reads up to length bytes from the given offset; -1 when the offset is past the end. */
    public synchronized int read(byte[] buffer, long offset, int length) throws IOException {
        if (offset >= dataFile.length()) return -1;
        dataFile.seek(offset);
        return dataFile.read(buffer, 0, length);
    }

    public synchronized void append(byte[] data, int length) throws IOException {
        if (isCompleted()) {
            throw new IOException("Cache " + file + " is completed, nothing can be appended");
        }
        dataFile.seek(dataFile.length());
        dataFile.write(data, 0, length);
    }

    /** Gives the finished download its own name; nothing happens when it already has it. */
    public synchronized void complete() throws IOException {
        if (isCompleted()) return;
        close();
        String name = file.getName();
        File completed = new File(file.getParentFile(), name.substring(0, name.length() - TEMP_POSTFIX.length()));
        if (!file.renameTo(completed)) {
            throw new IOException("Can't rename " + file + " to " + completed);
        }
        file = completed;
        dataFile = new RandomAccessFile(file, "r");
    }

    public synchronized boolean isCompleted() {
        return !file.getName().endsWith(TEMP_POSTFIX);
    }

    public synchronized void close() throws IOException {
        dataFile.close();
    }
}
