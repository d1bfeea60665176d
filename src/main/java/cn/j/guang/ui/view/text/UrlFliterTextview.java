/*
 * Classifies a link in checkLink, stores the outcome in status and renders it in updateView.
 * updateView can be called again on its own to redraw the last result without checking again.
 */
package cn.j.guang.ui.view.text;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;

/**
 * Checks a link typed into a post against the white list and shows the result. Status: 0 empty,
 * 1 accepted, 2 not a web address, 3 not on the white list.
 */
public class UrlFliterTextview extends TextView {

    /**
     * Holds the result of the last checkLink call and starts at 0, so updateView shows empty text
     * until a link has been checked.
     */
    private int status;

    public UrlFliterTextview(Context context) {
        super(context);
    }

    public UrlFliterTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int checkLink(String url, WhiteLinkEntity filter) {
        if (TextUtils.isEmpty(url)) {
            status = 0;
        } else if (!URLUtil.isNetworkUrl(url)) {
            status = 2;
        } else if (filter != null && !filter.checkUrl(url)) {
            status = 3;
        } else {
            status = 1;
        }
        updateView();
        return status;
    }

    public void updateView() {
        switch (status) {
            case 1:
                setText(R.string.link_check_ok);
                break;
            case 2:
                setText(R.string.link_check_invalid);
                break;
            case 3:
                setText(R.string.link_check_blocked);
                break;
            // Covers status 0 and any other unexpected value by clearing the text.
            default:
                setText("");
                break;
        }
    }
}
