/*
 * Checks Fresco's disk caches for an image URI and returns the cached file. Both methods build the
 * encoded cache key for a plain request made from the URI, then look in the main file cache before
 * the small-image one. A null URI gives false or null.
 */
package cn.j.hers.business.util;

import android.net.Uri;

import java.io.File;

public class ImageCacheUtil {


    public static boolean isCached(Uri uri) {
        if (uri == null) return false;
        com.facebook.cache.common.CacheKey mCacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(uri), null);

        return com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().hasKey(mCacheKey) ||
                com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(mCacheKey);
    }

    public static File getCachedFile(Uri imageUri) {
        if (imageUri != null) {
            com.facebook.cache.common.CacheKey mCacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance()
                    .getEncodedCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(imageUri), null);

            if (com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().hasKey(mCacheKey)) {
                com.facebook.binaryresource.FileBinaryResource resource = (com.facebook.binaryresource.FileBinaryResource) com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getMainFileCache().getResource(mCacheKey);
                return resource.getFile();
            } else if (com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(mCacheKey)) {
                com.facebook.binaryresource.FileBinaryResource resource = (com.facebook.binaryresource.FileBinaryResource) com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(mCacheKey);
                return resource.getFile();
            }
            // Null when the key is in neither cache, the same result as for a null URI.
            return null;
        }

        return null;
    }
}
