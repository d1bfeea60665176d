/*
 * Turns a list of labels into small image views laid out side by side. The last bound key is kept
 * in boundKey, and binding again with an equal key returns early without rebuilding. An empty list
 * hides the row and forgets the key, so the next non-empty bind always rebuilds the icons.
 */
package cn.j.guang.ui.view.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import cn.j.hers.business.model.user.User;
import cn.jalrevik.guang.utils.ImageLoader;

import java.util.List;

/**
 * A row of a user's label icons. The key names the row being bound, so rebinding the same row
 * keeps the icons already shown.
 */
public class UserLabelsView extends LinearLayout {

    /**
     * A null key never matches here, so a null key rebuilds on every call. A caller that changes
     * the labels must also change the key, or the old icons stay.
     */
    private String boundKey;

    public UserLabelsView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public UserLabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLabels(List<User.UserLabel> labels, String key) {
        // Clearing boundKey makes the next bind rebuild even if it brings the same key as before
        // the row was emptied.
        if (labels == null || labels.isEmpty()) {
            boundKey = null;
            removeAllViews();
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        if (key != null && key.equals(boundKey)) {
            return;
        }
        boundKey = key;
        removeAllViews();
        // Both sizes are dp converted to pixels by screen density and truncated. At density 3 this
        // gives 48 px icons with a 12 px gap to their right, and at density 1.5 it gives 24 px and
        // 6 px.
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (User.UserLabel label : labels) {
            // Null labels and labels without a picture url are skipped, so the row can end up
            // visible but with fewer icons than labels, or none.
            if (label == null || TextUtils.isEmpty(label.picUrl)) {
                continue;
            }
            SimpleDraweeView icon = new SimpleDraweeView(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(0, 0, margin, 0);
            addView(icon, params);
            ImageLoader.loadImage(icon, label.picUrl);
        }
    }
}
