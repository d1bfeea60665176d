// Stand-in for the Qiniu upload SDK: names the progress record of a file's upload.
package com.qiniu.android.c;

import java.io.File;

public interface c_2 {
    String a(String key, File file);
}
