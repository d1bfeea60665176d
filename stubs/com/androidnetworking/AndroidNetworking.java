// Stand-in for the Fast Android Networking library: set-up; requests need nothing from it, as they run on the OkHttp client they are given.
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {
    /**
     * Empty here; the library's initialize sets up its shared client and request queue.
     */
    public static void initialize(Context context) {
    }
}
