// Stand-in for the Pangle (bytedance) ad SDK: an ad image.
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    String getImageUrl();
}
