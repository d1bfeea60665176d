// Stand-in for the Pangle (bytedance) ad SDK: a feed ad.
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd extends TTNativeAd {
}
