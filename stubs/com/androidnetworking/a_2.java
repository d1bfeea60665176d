// Stand-in for the Fast Android Networking library (short names): starts upload and download requests and cancels them by tag.
package com.androidnetworking;

import com.androidnetworking.b.a_2.Download;
import com.androidnetworking.b.a_2.Upload;

public class a_2 {
    /** A multipart upload to the URL. */
    public static Upload b(String url) {
        return new Upload(url);
    }

    /** A download of the URL into dirPath/fileName. */
    public static Download a(String url, String dirPath, String fileName) {
        return new Download(url, dirPath, fileName);
    }

    /** Cancels the requests made with the tag. */
    public static void a(Object tag) {
        com.androidnetworking.b.a_2.cancel(tag);
    }
}
