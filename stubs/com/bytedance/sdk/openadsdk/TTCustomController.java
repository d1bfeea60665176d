// Stand-in for the Pangle (bytedance) ad SDK: what the app lets the SDK use (nothing by default).
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
    public boolean isCanUseLocation() { return false; }

    public LocationProvider getTTLocation() { return null; }

    public boolean isCanUsePhoneState() { return false; }

    public String getDevOaid() { return null; }
}
