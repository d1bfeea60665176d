/*
 * Renders one toolbox plugin entry with an icon, a title, a description and a divider. bindData
 * loads the icon and sets the texts, with null texts shown as empty. It then hides the added
 * marker, the add button and the tips icon and removes the button's click listener, so no state
 * from a previously bound entry carries over to a recycled view. Last, it sets the divider's left
 * margin according to whether this is the final item.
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
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

public class ToolboxItemView2 extends BaseItemView<MenuPluginPluginEntity> {


    @Override
    public View createView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.toolbox_item, null);
    }

    private SimpleDraweeView iconView;
    private TextView addedText;
    private LinearLayout addButton;
    private TextView titleText;
    private TextView descText;
    private View divider;
    private ImageView tipsIcon;

    @Override
    public void initViews(View view, int viewType) {
        iconView = (SimpleDraweeView) view.findViewById(R.id.toolbox_item_icon);
        addedText = (TextView) view.findViewById(R.id.toolbox_item_added);
        addButton = (LinearLayout) view.findViewById(R.id.toolbox_item_add);
        titleText = (TextView) view.findViewById(R.id.toolbox_item_title);
        descText = (TextView) view.findViewById(R.id.toolbox_item_desc);
        divider = view.findViewById(R.id.toolbox_item_line);
        tipsIcon = (ImageView) view.findViewById(R.id.toolbox_item_tips_icon);
    }

    @Override
    public void bindData(Context context, final MenuPluginPluginEntity entity, int position, int viewType) {
        ImageLoader.loadImage(iconView, entity.iconUrl);
        titleText.setText(entity.title == null ? "" : entity.title);
        descText.setText(entity.tips == null ? "" : entity.tips);


        // The listener is removed and the three optional views are hidden on every bind; nothing
        // later in this method shows them again.
        addButton.setOnClickListener(null);
        addedText.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        tipsIcon.setVisibility(View.GONE);

        // the last item's divider spans the full width
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
        // Uses the item view's stored context from getContext() rather than the context parameter.
        int margin = ActivityUtils.getDimensionPixelSize(getContext(), R.dimen.common_normal_margin);
        // The left margin is 0 only when position + 1 equals getPosition(); for example with
        // getPosition() at 5, position 4 gets 0 and positions 0 to 3 get the common margin.
        lp.setMargins((position + 1 == getPosition()) ? 0 : margin, 0, 0, 0);
    }
}
