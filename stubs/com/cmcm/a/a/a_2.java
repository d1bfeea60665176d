// Stand-in for the Cheetah Mobile (cmcm) ad SDK: a native ad as the app reads it.
package com.cmcm.a.a;

public interface a_2 {
    String getAdTitle();

    String getAdBody();

    String getAdCoverImageUrl();

    String getAdIconUrl();

    boolean isDownLoadApp();

    boolean hasExpired();

    void unregisterView();
}
