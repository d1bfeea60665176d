/*
 * Shows a not-found picture as an unselectable list header that fills the list, and adds it at
 * most once per list.
 */
package cn.jalrevik.guang.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The "not found" page of a list screen whose content is gone (server status 404).
 */
public class EmptyPageUtils {

    /**
     * Hides the loading mark and puts the server's not-found picture at the head of the list,
     * filling the list's height.
     */
    public static void showNotFound(String picUrl, ListView listView, View loadingView) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The tag marks a page that already exists, so a second call only hides the loading view.
        if (listView == null || listView.findViewWithTag("not_found_page") != null) {
            return;
        }
        SimpleDraweeView image = new SimpleDraweeView(listView.getContext());
        image.setTag("not_found_page");
        // Before layout the list height is 0, so half the screen is used instead; a 1920 px screen
        // gives 960.
        int height = listView.getHeight() > 0 ? listView.getHeight()
                : listView.getResources().getDisplayMetrics().heightPixels / 2;
        image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        if (!TextUtils.isEmpty(picUrl)) {
            image.setImageURI(Uri.parse(picUrl));
        }
        // Passing false keeps the header from being selected or clicked.
        listView.addHeaderView(image, null, false);
    }
}
