/*
 * Shows a user's avatar and nickname in a list row. Only bindDataLegacy fills the views, and
 * bindData is left empty. The row therefore shows data only when driven through the legacy call,
 * after initViews has looked up both views.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.user.User;

import com.facebook.drawee.view.SimpleDraweeView;

public class UserItemView extends BaseItemView<User> {
	
	public SimpleDraweeView avatar;
	public TextView nameText;
	
	@Override
	public void bindDataLegacy(ItemAdapter itemadapter, Context context,
			User data, int type, int number) {
		// A null or empty nickname or head URL is passed on as an empty string.
		nameText.setText(TextUtils.isEmpty(data.nickName) ? "" : data.nickName);
		ImageLoader.loadImage(avatar, TextUtils.isEmpty(data.headUrl) ? "" : data.headUrl);
	}
	
	@Override
	public View createView(LayoutInflater inflater, int position) {
		return inflater.inflate(R.layout.common_user_list_item, null);
	}

	@Override
	public void bindData(Context context, User data, int type, int number) {
	}

	@Override
	public void initViews(View child, int position) {
        this.avatar = (SimpleDraweeView) child.findViewById(R.id.common_user_listitem_header);
        this.nameText = (TextView) child.findViewById(R.id.common_user_listitem_txt);
	}
}
