// Stand-in for the Pangle (bytedance) ad SDK: a position the app hands the SDK.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
    double getLatitude();

    double getLongitude();
}
