/*
 * A Display shadow: getRectSize first runs the real method, then moves the bottom edge up while
 * the InputMethodManager shadow reports soft input as visible.
 */
package cn.j.guang.media;

import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's soft keyboard: while it shows (as the InputMethodManager records it), it covers the bottom two fifths of
 * the screen, so a window's visible frame (which Robolectric's View.getWindowVisibleDisplayFrame takes from the
 * display's rect size) ends above it.
 */
@Implements(Display.class)
public class DeviceKeyboard extends ShadowDisplay {
    @RealObject private Display display;

    @Implementation
    protected void getRectSize(Rect size) {
        // @Direct reaches the real getRectSize instead of this shadow, which would otherwise call
        // itself.
        reflector(Sizes.class, display).getRectSize(size);
        // With integer math, a 2000-pixel-tall rect loses 800 pixels at the bottom and a
        // 1999-pixel one loses 799.
        if (shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class)).isSoftInputVisible()) size.bottom -= size.height() * 2 / 5;
    }

    @ForType(Display.class)
    interface Sizes {
        @Direct
        void getRectSize(Rect size);
    }
}
