/*
 * Lays out menu entries two per list row: the left half shows entry row*2 and the right half shows
 * entry row*2+1. getCount reports the number of rows, rounded up, and bindItem reads both entries
 * straight from items by row index. Common entries send taps to OnItemClickListener. Plugin
 * entries either bind a native ad or redirect through the hosting BaseActivity with a login check.
 * bindItem uses the shared holder field, which initItemView or prepareRecycledView sets for the
 * view being bound.
 */
package cn.j.guang.ui.adapter.setting;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MenuPluginAdapter extends BaseListAdapter<MenuBaseEntity> {
    /**
     * Receives taps on common entries only; plugin entries handle their own taps.
     */
    private OnItemClickListener listener;

    private List<MenuBaseEntity> items;
    /**
     * Stored as a field rather than a local, so it refers only to the view most recently prepared
     * by initItemView or prepareRecycledView.
     */
    private Holder holder;
    /**
     * Passed to the redirect for left-column plugin entries; right-column entries pass "my"
     * instead.
     */
    private String source;

    public MenuPluginAdapter(Context context, List<MenuBaseEntity> list, String source) {
        super(context, list);
        this.items = list;
        this.source = source;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        // Rounds up to whole rows: 4 entries give 2 rows, and 5 give 3, with the last row holding
        // only a left entry.
        return items.size() % 2 == 0 ? items.size() / 2 : items.size() / 2 + 1;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int pos) {
        // Every row uses the same two-slot layout, whatever its position.
        View convertView = inflater.inflate(R.layout.adapter_setting_item, null);

        return convertView;
    }

    @Override
    protected void initItemView(View convertView, int pos) {
        // Each newly inflated view gets its own holder, stored in its tag so recycled views can
        // recover it.
        holder = new Holder();
        holder.leftIcon = (SimpleDraweeView) convertView.findViewById(R.id.adapter_setting_item_imgleft);
        holder.rightIcon = (ImageView) convertView.findViewById(R.id.adapter_setting_item_right);
        holder.title = (TextView) convertView.findViewById(R.id.adapter_setting_item_tv);
        holder.tip = (TextView) convertView.findViewById(R.id.adapter_setting_item_tvnewversion);
        holder.leftContainer = (RelativeLayout) convertView.findViewById(R.id.layout_adapter_setting_item_above);

        holder.leftIconSecond = (SimpleDraweeView) convertView.findViewById(R.id.adapter_setting_item_imgleft_right);
        holder.rightIconSecond = (ImageView) convertView.findViewById(R.id.adapter_setting_item_right_right);
        holder.titleSecond = (TextView) convertView.findViewById(R.id.adapter_setting_item_tv_right);
        holder.tipSecond = (TextView) convertView.findViewById(R.id.adapter_setting_item_tvnewversion_right);
        holder.rightContainer = (RelativeLayout) convertView.findViewById(R.id.layout_adapter_setting_item_above_right);

        holder.bottomLine = convertView.findViewById(R.id.bottom_line);
        convertView.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View convertView) {
        holder = (Holder) convertView.getTag();
    }

    @Override
    protected void bindItem(MenuBaseEntity entity, int row, int column) {

        // Row 2, for example, shows entries 4 and 5.
        MenuBaseEntity leftBaseEntity = items.get(row * 2);
        if (leftBaseEntity instanceof MenuPluginCommonEntity) {
            MenuPluginCommonEntity leftEntity = (MenuPluginCommonEntity) leftBaseEntity;
            bindCommonLeft(holder, leftEntity);
        } else if (leftBaseEntity instanceof MenuPluginPluginEntity) {
            MenuPluginPluginEntity leftEntity = (MenuPluginPluginEntity) leftBaseEntity;
            bindPluginLeft(holder, leftEntity);
        }
        // When the list length is odd, the last row's right half is made INVISIBLE rather than
        // GONE, so it keeps its space and the left half's width stays the same.
        if ((row * 2 + 1) < items.size()) {
            holder.rightContainer.setVisibility(View.VISIBLE);

            MenuBaseEntity rightBaseEntity = items.get(row * 2 + 1);
            if (rightBaseEntity instanceof MenuPluginCommonEntity) {
                MenuPluginCommonEntity rightEntity = (MenuPluginCommonEntity) rightBaseEntity;
                bindCommonRight(holder, rightEntity);
            } else if (rightBaseEntity instanceof MenuPluginPluginEntity) {
                MenuPluginPluginEntity rightEntity = (MenuPluginPluginEntity) rightBaseEntity;
                bindPluginRight(holder, rightEntity);
            }

        } else {
            holder.rightContainer.setVisibility(View.INVISIBLE);
        }
        holder.leftContainer.setVisibility(View.VISIBLE);
    }

    private void bindCommonLeft(final Holder holder, final MenuPluginCommonEntity entity) {
        // The tip and right icon are hidden first, so a reused view does not keep them. Only codes
        // 17, 9 and 18 load an icon and show the tip.
        holder.tip.setVisibility(View.GONE);
        holder.rightIcon.setVisibility(View.GONE);
        // code must be non-null, because a switch on a null String throws NullPointerException.
        switch (entity.code) {
            case "17":
            case "9":
            case "18":
                ImageLoader.loadImage(holder.leftIcon, entity.iconUrl);
                holder.tip.setVisibility(View.VISIBLE);
                holder.tip.setText(entity.tips);
                applyColor(holder.tip, entity.color);
                break;
        }

        holder.title.setText(entity.title);
        holder.leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the entity bound in this call, captured by the final parameter.
                    listener.onItemClick(entity);
                }
            }
        });
    }

    private void bindCommonRight(final Holder holder, final MenuPluginCommonEntity entity) {
        holder.tipSecond.setVisibility(View.GONE);
        holder.rightIconSecond.setVisibility(View.GONE);
        switch (entity.code) {
            case "17":
            case "9":
            case "18":
                ImageLoader.loadImage(holder.leftIconSecond, entity.iconUrl);
                holder.tipSecond.setVisibility(View.VISIBLE);
                holder.tipSecond.setText(entity.tips);
                applyColor(holder.tipSecond, entity.color);
                break;
        }

        holder.titleSecond.setText(entity.title);
        holder.rightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(entity);
                }
            }
        });
    }

    /**
     * The default colour is applied first, so an empty colour keeps it. An unparseable colour also
     * keeps it, because the exception from Color.parseColor is caught and logged.
     */
    private void applyColor(TextView target, String colorText) {
        target.setTextColor(getContext().getResources().getColor(R.color.groups_item_per_txt));
        try {
            if (!TextUtils.isEmpty(colorText)) {
                target.setTextColor(Color.parseColor(colorText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On plugin entries the tip is always shown, and the recommend flag alone controls the right
     * icon.
     */
    private void bindPluginLeft(final Holder holder, final MenuPluginPluginEntity entity) {
        holder.rightIcon.setVisibility(View.GONE);
        holder.tip.setVisibility(View.VISIBLE);
        holder.tip.setText(entity.tips);
        applyColor(holder.tip, entity.color);
        holder.title.setText(entity.title);
        if (entity.recommend) {
            holder.rightIcon.setVisibility(View.VISIBLE);
        } else {
            holder.rightIcon.setVisibility(View.GONE);
        }

        // Ad entries get a fixed drawable, and the old click listener is cleared before bindAd
        // sets the ad's own. Other entries load their icon URL and redirect through the context,
        // which must be a BaseActivity for the cast to succeed.
        if (entity.isAdExists()) {
            holder.leftIcon.setImageResource(R.drawable.ltj_my_tb_gg);
            holder.leftContainer.setOnClickListener(null);
            bindAd(entity, holder.leftContainer);
        } else {
            ImageLoader.loadImage(holder.leftIcon, entity.iconUrl);
            holder.leftContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getContext()).redirectToWebWithLoginCheck(entity, source);
                }
            });
        }
    }


    /**
     * Reports exposure only once per ad reference, since the flag is set after the first report,
     * so rebinding a recycled row does not report it again. With no ad present it returns early,
     * leaving the container without a click listener.
     */
    private void bindAd(NativeAdRef<NativeAdModel> adRef, View targetView) {
        if (adRef == null || adRef.getNativeAd() == null) {
            return;
        }

        final NativeAdModel ad = adRef.getNativeAd();

        if (!adRef.isExposed()) {
            ad.onExpose(targetView);
        }
        adRef.setExposed();

        targetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.onClick(view, new AdClickHandler());
            }
        });
    }

    private void bindPluginRight(final Holder holder, final MenuPluginPluginEntity entity) {
        holder.rightIconSecond.setVisibility(View.GONE);
        holder.tipSecond.setVisibility(View.VISIBLE);
        // Unlike the left half, the right half shows an empty string for a null or empty tip or
        // title.
        holder.tipSecond.setText(TextUtils.isEmpty(entity.tips) ? "" : entity.tips);
        applyColor(holder.tipSecond, entity.color);
        holder.titleSecond.setText(TextUtils.isEmpty(entity.title) ? "" : entity.title);
        if (entity.recommend) {
            holder.rightIconSecond.setVisibility(View.VISIBLE);
        } else {
            holder.rightIconSecond.setVisibility(View.GONE);
        }

        if (entity.isAdExists()) {
            holder.leftIconSecond.setImageResource(R.drawable.ltj_my_tb_gg);
            holder.rightContainer.setOnClickListener(null);
            bindAd(entity, holder.rightContainer);
        } else {
            ImageLoader.loadImage(holder.leftIconSecond, entity.iconUrl);
            // Unlike the left half, this passes the literal "my" as the source instead of the
            // adapter's source field.
            holder.rightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getContext()).redirectToWebWithLoginCheck(entity, "my");
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MenuPluginCommonEntity entity);
    }

    /**
     * Fields ending in Second belong to the right half of the row; the others belong to the left
     * half.
     */
    private static class Holder {
        SimpleDraweeView leftIcon;
        ImageView rightIcon;
        TextView tip;
        TextView title;
        RelativeLayout leftContainer;

        SimpleDraweeView leftIconSecond;
        ImageView rightIconSecond;
        TextView tipSecond;
        TextView titleSecond;
        RelativeLayout rightContainer;
        View bottomLine;
    }
}
