// Stand-in for the Tencent GDT ad SDK: a native ad as the app reads it.
package com.qq.e.ads.nativ;

public interface NativeUnifiedADData {
    String getTitle();

    String getDesc();

    String getImgUrl();

    String getIconUrl();

    boolean isAppAd();
}
