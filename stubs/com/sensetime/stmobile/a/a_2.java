// Stand-in for the SenseTime face SDK (short names): where the tracking and detection models live (the app's files folder); none ship here.
package com.sensetime.stmobile.a;

import android.content.Context;

import java.io.File;

public class a_2 {
    private static final String TRACK_MODEL = "face_track.model";
    private static final String DETECT_MODEL = "face_detect.model";

    /** Copies the models from the app's assets into its files folder, where there are any. */
    public static void a(Context context) {
        d_2.a(TRACK_MODEL, context);
        d_2.a(DETECT_MODEL, context);
    }

    /** Path of the tracking model. */
    public static String b(Context context) {
        return new File(context.getFilesDir(), TRACK_MODEL).getAbsolutePath();
    }

    /** Path of the detection model. */
    public static String c(Context context) {
        return new File(context.getFilesDir(), DETECT_MODEL).getAbsolutePath();
    }
}
