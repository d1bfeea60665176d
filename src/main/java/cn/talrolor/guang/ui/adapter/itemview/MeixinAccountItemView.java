/*
 * Shows one linked account as an avatar and a nickname inside a background layout. initViews
 * stores the three views in fields, and bindData later fills them. When the host context is
 * MyProfileEditActivity, bindData also marks the row whose position equals the activity's selected
 * index with a highlight drawable and clears the background on every other row.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.hers.business.model.user.MeixinAccount;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

public class MeixinAccountItemView extends BaseItemView<MeixinAccount> {

    @Override
    public View createView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.my_profile_mx_acc_item, null);
    }

    @Override
    public void bindData(Context context, MeixinAccount meixinAccount, int position, int viewType) {
        // The avatar and name views must already have been set by initViews, or this line fails.
        ImageLoader.loadImage(avatarView, meixinAccount.headUrl);
        nameText.setText(meixinAccount.nickName);

        // The highlight applies only inside MyProfileEditActivity; in any other context the
        // background is left as it was.
        if (context != null && context instanceof MyProfileEditActivity) {
            int pos = ((MyProfileEditActivity)context).getSelectedIndex();
            if (position == pos) {
                bgLayout.setBackgroundResource(R.drawable.ltj_dl_wszl_mrxz);
            } else {
                // Non-selected rows are reset to transparent, so a recycled view does not keep the
                // highlight from an earlier position.
                bgLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }
    }

    @Override
    public void initViews(View view, int viewType) {
        avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_portrait);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        bgLayout = (LinearLayout) view.findViewById(R.id.layout_portrait_bg);
    }

    SimpleDraweeView avatarView;
    TextView nameText;
    LinearLayout bgLayout;
}
