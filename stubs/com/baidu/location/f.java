// Stand-in for the Baidu location SDK's background service: nothing runs in it, LocationClient does the work.
package com.baidu.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class f extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
