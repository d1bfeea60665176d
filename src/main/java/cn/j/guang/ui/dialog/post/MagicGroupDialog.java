/*
 * Shows the rules of a magic group game at 85% of the screen width and 60% of its height. It
 * offers two actions: one opens CompetitionPostDetialActivity and the other opens PostListActivity
 * for the group. The submit action depends on isVideoEncoding, which is false unless the
 * three-argument constructor sets it. When true it only passes an encoding flag; otherwise it
 * passes the group's postId. Every button dismisses the dialog before doing anything else.
 */
package cn.j.guang.ui.dialog.post;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.hers.business.model.cos.DressingMenuEntity;

/**
 * 魔法组游戏规则的弹出框
 */
public class MagicGroupDialog extends Dialog {

    private DressingMenuEntity.MagicGoupInfo groupInfo;
    // 是否正在视频编码
    private boolean isVideoEncoding = false;

    public MagicGroupDialog(Context context, DressingMenuEntity.MagicGoupInfo groupInfo) {
        super(context);
        this.groupInfo = groupInfo;
    }

    public MagicGroupDialog(Context context, DressingMenuEntity.MagicGoupInfo groupInfo, boolean isVideoEncoding) {
        super(context);
        this.groupInfo = groupInfo;
        this.isVideoEncoding = isVideoEncoding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null groupInfo dismisses the dialog before any content is set. The window feature is
        // requested first because it must come before setContentView.
        if (groupInfo == null) {
            dismiss();
            return;
        }
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.magic_game_dialog, null);
        setContentView(rootView);

        TextView left_title = (TextView) rootView.findViewById(R.id.tv_left_title);
        TextView toupian_btn = (TextView) rootView.findViewById(R.id.tv_toupian_btn);
        TextView pingwei_btn = (TextView) rootView.findViewById(R.id.tv_pingwei_btn);
        LinearLayout back_btn = (LinearLayout) rootView.findViewById(R.id.back_btn);
        ImageView back_img = (ImageView) rootView.findViewById(R.id.back_img);
        LinearLayout rootLinearLayout = (LinearLayout) rootView.findViewById(R.id.layout_all);

        ViewGroup.LayoutParams rootLinearLayoutLp = rootLinearLayout.getLayoutParams();
        // The existing LayoutParams object is changed in place without setLayoutParams, which
        // takes effect because this runs before the first layout. On a 1080x1920 screen the box is
        // 918x1152.
        rootLinearLayoutLp.width = (int) (ScreenUtils.getScreenWidth() * 0.85);
        rootLinearLayoutLp.height = (int) (ScreenUtils.getScreenHeight() * 0.6);

        left_title.setText(groupInfo.gameRule);
        toupian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MagicGroupDialog.this.dismiss();
                if (isVideoEncoding) {
                    Intent intent = new Intent(getContext(), CompetitionPostDetialActivity.class);
                    // The receiving activity has to read this exact key.
                    intent.putExtra("isVideoEncodeing", true);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), CompetitionPostDetialActivity.class);
                    intent.putExtra("postId", groupInfo.postId);
                    getContext().startActivity(intent);
                }

            }
        });
        pingwei_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MagicGroupDialog.this.dismiss();
                Intent intent = new Intent(getContext(), PostListActivity.class);
                // The group id is passed as a String, not as a number.
                intent.putExtra(PostListActivity.GROUP_ID_KEY, String.valueOf(groupInfo.id));
                getContext().startActivity(intent);
            }
        });
        // Both the back row and its icon only dismiss the dialog.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MagicGroupDialog.this.dismiss();
            }
        });
        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MagicGroupDialog.this.dismiss();
            }
        });
    }
}
