// Stand-in for the Qiniu upload SDK: asked between chunks whether the upload is to stop.
package com.qiniu.android.c;

public interface g_2 {
    /** True to cancel. */
    boolean a();
}
