// Stand-in for the Qiniu upload SDK: the options of one upload: extra parameters, MIME type, CRC check, progress and cancel hooks.
package com.qiniu.android.c;

import java.util.Map;

public class l {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final i progressHandler;
    final g_2 cancellationSignal;

    public l(Map<String, String> params, String mimeType, boolean checkCrc, i progressHandler, g_2 cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
