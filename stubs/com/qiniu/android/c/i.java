// Stand-in for the Qiniu upload SDK: hears an upload's progress, 0 to 1 (on the main thread).
package com.qiniu.android.c;

public interface i {
    void a(String key, double percent);
}
