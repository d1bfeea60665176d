// Stand-in for the request-helper library: names no user of its own, so the tag request asks for the signed-in user's tags.
package com.request.helper.core;

import android.content.Context;

public class TagRequestHelper {
    /** The user id to ask tags for; empty means the signed-in user. */
    public static String create(Context context) {
        return "";
    }
}
