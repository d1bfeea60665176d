// Stand-in for the Qiniu upload SDK: the options of one upload: progress and cancel hooks (the extra parameters, MIME type and CRC check are accepted).
package com.qiniu.android.c;

import java.util.Map;

public class l {
    final i progressHandler;
    final g_2 cancellationSignal;

    public l(Map<String, String> params, String mimeType, boolean checkCrc, i progressHandler, g_2 cancellationSignal) {
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
