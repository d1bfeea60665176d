// Stand-in for the Cheetah Mobile (cmcm) ad SDK: hears the result of a native ad list request.
package com.cmcm.adsdk.nativead;

import com.cmcm.a.a.a_2;

public interface INativeAdListListener {
    void onLoadProcess();

    void adLoaded();

    void adFailedToLoad(int errorCode);

    void adClicked(a_2 ad);
}
