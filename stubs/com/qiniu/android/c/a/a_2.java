// Stand-in for the Qiniu upload SDK: the folder where upload progress records are kept.
package com.qiniu.android.c.a;

import java.io.File;
import java.io.IOException;

public class a_2 {
    final File directory;

    public a_2(String directory) throws IOException {
        this.directory = new File(directory);
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
    }
}
