/*
 * Appends one UTF-8 line to a file in append mode and closes the stream even when the write fails.
 */
package cn.j.monitor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileIo {

    /** Appends text as one line (UTF-8) to file, creating it when needed. */
    public static void append(File file, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write((text + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
