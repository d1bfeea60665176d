/*
 * Binds one toolbox plug-in row: icon, title, tips text, either an add button or an added label, a
 * red tips dot and a divider. initViews stores the child views in fields, so it must run before
 * bindData on the same instance. A tap on the add button is passed to the Host, which is cast to
 * OnToolboxAddListener.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.my.FeaturesEntity;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 我的工具箱
 */
public class ToolboxItemView extends BaseItemView<FeaturesEntity.PlugInItem> {

    private TextView titleText, descText, addedText;
    private LinearLayout addContainer;
    private View divider;
    private SimpleDraweeView icon;
    private ImageView tipsIcon;
    
    @Override
	public View createView(LayoutInflater inflater, int position) {
		return inflater.inflate(R.layout.toolbox_item, null);
	}

	@Override
	public void initViews(View child, int position) {
		icon = (SimpleDraweeView) child.findViewById(R.id.toolbox_item_icon);
        addedText = (TextView) child.findViewById(R.id.toolbox_item_added);
        addContainer = (LinearLayout) child.findViewById(R.id.toolbox_item_add);
        titleText = (TextView) child.findViewById(R.id.toolbox_item_title);
        descText = (TextView) child.findViewById(R.id.toolbox_item_desc);
        divider = child.findViewById(R.id.toolbox_item_line);
        tipsIcon = (ImageView) child.findViewById(R.id.toolbox_item_tips_icon);
	}

	@Override
	public void bindData(Context ctx, final FeaturesEntity.PlugInItem item, int pos, int type) {

		ImageLoader.loadImage(icon, item.getBigPicUrl());
		titleText.setText(item.title == null ? "" : item.title);
		descText.setText(item.tips == null ? "" : item.tips);

		// Items not yet added show the add button. Added items show the label instead, and the
		// button's click listener is cleared.
		if (!item.addedToMine) {
			addedText.setVisibility(View.GONE);
			addContainer.setVisibility(View.VISIBLE);
			addContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The host is cast at click time, so a host that does not implement
					// OnToolboxAddListener fails only when the button is tapped. A null host makes
					// the tap do nothing.
					if (getHost() != null)
						((OnToolboxAddListener)getHost()).onAddClick(item);
				}
			});
		} else {
			addContainer.setOnClickListener(null);
			addedText.setVisibility(View.VISIBLE);
			addContainer.setVisibility(View.GONE);
		}
		
		// Only a value of exactly 1 shows the dot; any other value hides it.
		if (item.getRedTips() == 1) {
			tipsIcon.setVisibility(View.VISIBLE);
		} else {
			tipsIcon.setVisibility(View.GONE);
		}

		// 处理child的LayoutParams
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
        int margin = ActivityUtils.getDimensionPixelSize(getContext(), R.dimen.common_normal_margin);
        // Here pos receives the third bindData argument. The divider is flush when pos + 1 equals
        // the value set through setPosition, for example pos 4 with getPosition() 5, and is
        // indented by common_normal_margin otherwise.
        lp.setMargins(pos + 1 == getPosition() ? 0 : margin, 0, 0, 0);
	}

    public interface OnToolboxAddListener extends Host {
        void onAddClick(FeaturesEntity.PlugInItem item);
    }
}
