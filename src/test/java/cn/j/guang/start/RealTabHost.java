/*
 * Declares no @Implementation methods, so every TabHost and TabSpec call reaches the framework's
 * own code.
 */
package cn.j.guang.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own TabHost shadow puts the tab indicators on the host, over the screen: this one lets the real TabHost run. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
