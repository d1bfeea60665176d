/*
 * Shows a list of function settings, each row with an icon, a title, an on/off toggle and a
 * divider, and reports toggle taps to one listener. Rows go through the BaseListAdapter hooks:
 * createItemView inflates a row, and initItemView stores its child views in a FuncViewHolder set
 * as the view's tag. prepareRecycledView reads that tag back, and bindItem fills the views. Every
 * hook shares the single holder field, so bindItem must follow initItemView or prepareRecycledView
 * for the same view.
 */
package cn.j.guang.ui.adapter.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.my.setting.NotiSetting;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zcw.togglebutton.ToggleButton;

import java.util.List;

/**
 * 功能设置列表Adapter
 */
public class SettingFuncAdapter extends BaseListAdapter<NotiSetting.FuncSetting> {
    private int margin;
    private cn.j.guang.ui.adapter.setting.SettingFuncAdapter.OnFuncClickListener listener;
    
    /**
     * Points at the holder of the row being bound. It is overwritten for each row, so it is only
     * valid between initItemView or prepareRecycledView and the bindItem that follows.
     */
    private FuncViewHolder holder;// ViewHolder
    
    /**
     * 设置toogle回调
     * 
     * @param listener
     */
    public void setOnFuncClickListener(cn.j.guang.ui.adapter.setting.SettingFuncAdapter.OnFuncClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * 构造函数
     * 
     * @param context
     * @param data
     */
    public SettingFuncAdapter(Context context, List<NotiSetting.FuncSetting> data) {
        super(context, data);
        // The dimension is read once as a pixel float and truncated to int. It is the side inset
        // used for every divider except the last.
        margin = (int) getContext().getResources().getDimension(R.dimen.common_normal_margin);
    }
    
    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.setting_func_item, null);
    }
    
    @Override
    protected void initItemView(View parent, int position) {
        holder = new FuncViewHolder();
        holder.header = (SimpleDraweeView) parent.findViewById(R.id.setting_func_item_header_img);
        holder.title = (TextView) parent.findViewById(R.id.setting_func_item_title_txt);
        holder.toggle = (ToggleButton) parent.findViewById(R.id.setting_func_item__togglebtn);
        holder.divider = (ImageView) parent.findViewById(R.id.setting_func_item_divider);
        parent.setTag(holder);
    }
    
    @Override
    protected void prepareRecycledView(View convertview) {
        holder = (FuncViewHolder) convertview.getTag();
    }
    
    @Override
    protected void bindItem(final NotiSetting.FuncSetting rowData, int position, int type) {
        // title
        if (rowData.title == null) {
            // A null title is replaced in the model itself, not just in the view, so later readers
            // of rowData also see an empty string.
            rowData.title = "";
        }
        holder.title.setText(rowData.title);
        
        // 图标
        if (!TextUtils.isEmpty(rowData.picUrl)) {
            ImageLoader.loadImage(holder.header, rowData.picUrl);
        }
        
        // 开关
        if (rowData.isOn()) {
            holder.toggle.d();
        } else {
            holder.toggle.e();
        }
        
        // A new listener is attached on each bind and captures this row's data, so a tap reports
        // the item currently shown. The adapter's listener field is read at click time, so it may
        // be set after binding.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cn.j.guang.ui.adapter.setting.SettingFuncAdapter.this.listener != null) {
                    cn.j.guang.ui.adapter.setting.SettingFuncAdapter.this.listener.onFuncClick(rowData);
                }
            }
        });
        
        // 处理child的LayoutParams
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
        // Only the last row gets a flush divider of height 1. For example, with getCount() 4,
        // position 3 gets zero margins and height 1, while positions 0 to 2 are inset by margin on
        // both sides with height 2.
        if (position + 1 == this.getCount()) {
            lp.setMargins(0, 0, 0, 0);
            lp.height = 1;
        } else {
            lp.setMargins(margin, 0, margin, 0);
            lp.height = 2;
        }
    }
    
    public static class FuncViewHolder {
        SimpleDraweeView header;
        TextView title;
        ToggleButton toggle;
        ImageView divider;
    }
    
    /**
     * ToggleButton的回调
     */
    public interface OnFuncClickListener {
        void onFuncClick(NotiSetting.FuncSetting data);
    }
    
}
