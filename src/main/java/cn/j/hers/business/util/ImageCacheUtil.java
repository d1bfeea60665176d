package cn.j.hers.business.util;

import android.net.Uri;

import java.io.File;

public class ImageCacheUtil {


    /**
     * A null Uri counts as not cached. Both lookups use the same key built from the Uri, and a hit
     * in either counts.
     */
    public static boolean isCached(Uri uri) {
        if (uri == null) return false;
        com.facebook.b.a.d_2 mCacheKey = com.facebook.imagepipeline.c.j.a().c(com.facebook.imagepipeline.l.b_2.a(uri), null);

        return com.facebook.imagepipeline.e.j.a().h().c(mCacheKey) ||
                com.facebook.imagepipeline.e.j.a().l().c(mCacheKey);
    }

    /**
     * Returns null for a null Uri or when neither lookup holds the key. The first lookup is
     * checked first, so its file wins when both have it.
     */
    public static File getCachedFile(Uri imageUri) {
        if (imageUri != null) {
            com.facebook.b.a.d_2 mCacheKey = com.facebook.imagepipeline.c.j.a()
                    .c(com.facebook.imagepipeline.l.b_2.a(imageUri), null);

            if (com.facebook.imagepipeline.e.j.a().h().c(mCacheKey)) {
                com.facebook.a.b_2 resource = (com.facebook.a.b_2) com.facebook.imagepipeline.e.j.a().h().a(mCacheKey);
                File cachedImage = resource.c();
                return cachedImage;
            } else if (com.facebook.imagepipeline.e.j.a().l().c(mCacheKey)) {
                com.facebook.a.b_2 resource = (com.facebook.a.b_2) com.facebook.imagepipeline.e.j.a().l().a(mCacheKey);
                File cachedImage = resource.c();
                return cachedImage;
            }
            return null;
        }

        return null;
    }
}
