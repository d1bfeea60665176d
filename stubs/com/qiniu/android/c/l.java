// Stand-in for the Qiniu upload SDK: the options of one upload: extra parameters, MIME type, CRC check (accepted), progress and cancel hooks.
package com.qiniu.android.c;

import java.util.Map;

public class l {
    final Map<String, String> params;
    final i progressHandler;
    final g_2 cancellationSignal;

    public l(Map<String, String> params, String mimeType, boolean checkCrc, i progressHandler, g_2 cancellationSignal) {
        this.params = params;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
