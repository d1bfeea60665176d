/*
 * Inflates its own content and exposes only the title text and one click listener shared by the
 * five share buttons.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;

/**
 * The share bar under a competition post: the game rule as title and one button per platform
 * (WeChat friend and circle, QQ friend and zone, Weibo), each handed to the share click listener
 * with its platform id.
 */
public class GameShareView extends LinearLayout {

    private static final int[] BUTTON_IDS = {R.id.layout_dialog_wxfriend, R.id.layout_dialog_wxcircle,
            R.id.layout_dialog_qqfriend, R.id.layout_dialog_qqzone, R.id.layout_dialog_sina};

    private TextView titleText;

    public GameShareView(Context context) {
        this(context, null);
    }

    public GameShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Passing this as the root adds the inflated views straight into this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_game_share, this);
        titleText = (TextView) findViewById(R.id.game_share_title);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setShareClickListener(OnClickListener listener) {
        // One listener serves all the buttons, so it must tell them apart by view id. Each id in
        // BUTTON_IDS must exist in the inflated layout.
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(listener);
        }
    }
}
