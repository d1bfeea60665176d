// Stand-in for the Tencent GDT ad SDK: the view of a rendered express ad.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    /** Renders the ad into this view (nothing to draw in the stand-in). */
    public void render() { }

    /** Frees the ad. */
    public void destroy() {
        removeAllViews();
    }
}
