// Stand-in for the Qiniu upload SDK: hears how an upload ended (on the main thread).
package com.qiniu.android.c;

import org.json.JSONObject;

public interface h {
    void a(String key, com.qiniu.android.b.h info, JSONObject response);
}
