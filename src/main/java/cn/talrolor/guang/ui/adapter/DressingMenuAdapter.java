/*
 * Binds the dressing-room grid of menu entries and opens the matching screen when one is tapped.
 * Each row gets a view type from chooseMode, openType and nativeType. createItemView, initItemView
 * and bindItem branch on that type number, and the shared holder field carries the found views
 * from the setup step to the bind step. Ad rows show a native ad, report its exposure and forward
 * clicks to it. Other rows show a title, image and red-dot badge, and taps go to openMenuItem,
 * which picks the target activity, records stats, clears the red dot and may trigger energy
 * generation.
 */
package cn.talrolor.guang.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.RedDotManager;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.cosplay.ARGuideActivity;
import cn.j.guang.ui.activity.cosplay.ARListActivity;
import cn.j.guang.ui.activity.cosplay.DressingChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MMCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicHomeActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumGuideActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.post.SelectVideoActivity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.presenter.my.EnergyPresenter;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 试衣间Adapter
 */
public class DressingMenuAdapter extends BaseListAdapter<MenuDetailEntity> {

    /**
     * Set by initItemView or prepareRecycledView and read by bindItem, so one of those must run
     * for a view before it is bound; it only ever holds the most recently prepared view's holder.
     */
    private DressingViewHolder holder;
    private ActionFrom actionFrom = ActionFrom.Dressing;
    private boolean chooseMode = false;
    /**
     * Two columns sharing 12dp of gap. For example, a 1080px screen at density 3 gives (1080 - 36)
     * / 2 = 522px wide, and cellHeight adds 43dp for 522 + 129 = 651px.
     */
    private int cellWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(12.0F)) / 2.0F);
    private int cellHeight = cellWidth + ScreenUtils.dpToPx(43.0F);
    /**
     * One params object per kind is shared by every cell of that kind, so both carry the same
     * size, and changing one resizes all cells using it.
     */
    private RelativeLayout.LayoutParams normalLayoutParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
    private RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);

    /**
     * Normal rows fill only the first group of fields and ad rows only the ad group; cornerImage
     * is looked up only for type 2, so it is null in other rows.
     */
    private static class DressingViewHolder {
        TextView textView, redCornerView;
        SimpleDraweeView imageView;
        SimpleDraweeView cornerImage;
        RelativeLayout rootLayout;

        ImageView adTagView;
        SimpleDraweeView adImageView;
        TextView adTitleView;
        RelativeLayout adRootLayout;
    }

    @Override
    public int getViewTypeCount() {
        // 0 is normal type, 1 is ad type, 2 is choose mode; 4 is local video, choose mode
        return 5;
    }

    /**
     * Choose mode overrides the ad check. In choose mode, a "VideoLocalChoose" entry is type 4 and
     * anything else is type 2. Outside choose mode, an ad entry is 1 and the rest are 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (chooseMode) {
            MenuDetailEntity menuEntity = getItem(position);
            if ("VideoLocalChoose".equals(menuEntity.openType)) {
                return 4;
            } else {
                return 2;
            }
        }
        if (getItem(position).nativeType == MenuDetailEntity.ITEM_TYPE_AD) {
            return 1;
        }
        return 0;
    }

    /**
     * When set, each opened item is also reported as "dressing_click2" with its itemId.
     */
    private boolean trackClicks = false;

    public DressingMenuAdapter(Context context, List<MenuDetailEntity> data, boolean trackClicks) {
        super(context, data);
        this.trackClicks = trackClicks;
    }

    /**
     * Passed on as the gameInfo extra for the choose-mode guide and schema links, and merged with
     * the entry's group for the Change screen.
     */
    private DressingMenuEntity.MagicGoupInfo magicGroupInfo;

    public void setGameInfo(DressingMenuEntity.MagicGoupInfo gameInfo) {
        magicGroupInfo = gameInfo;

    }

    /**
     * Read at call time by getItemViewType and openMenuItem, so rows already bound keep their old
     * layout until rebound.
     */
    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    /**
     * The value tested here is the view-type number from getItemViewType; type 0 falls through to
     * the standard grid layout.
     */
    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        if (position == 1) {
            return inflater.inflate(R.layout.fittingroom_ad_item, null);
        }
        if (position == 2) {// GIf，extra widgets
            return inflater.inflate(R.layout.adapter_shiyi_grid_item_type_gif, null);
        }
        if (position == 4){ // video local choose
            return inflater.inflate(R.layout.adapter_shiyi_grid_item_videolocal,null);
        }
        return inflater.inflate(R.layout.adapter_shiyi_grid_item, null);
    }

    @Override
    protected void initItemView(View v, int position) {
        // A fresh holder per new view, stored as the view's tag so prepareRecycledView can restore
        // it when the view is reused.
        holder = new DressingViewHolder();
        if (position == 1) {
            holder.adImageView = (SimpleDraweeView) v.findViewById(R.id.fittingroom_ad_item_image);
            holder.adTagView = (ImageView) v.findViewById(R.id.fittingroom_ad_item_gdt_tag);
            holder.adTitleView = (TextView) v.findViewById(R.id.fittingroom_ad_item_title);
            holder.adRootLayout = (RelativeLayout) v.findViewById(R.id.fittingroom_ad_item_root);
        } else {
            holder.rootLayout = (RelativeLayout) v.findViewById(R.id.adapter_shiyi_grid_item_layoutall);
            holder.imageView = (SimpleDraweeView) v.findViewById(R.id.adapter_shiyi_grid_item_img);
            holder.textView = (TextView) v.findViewById(R.id.adapter_shiyi_grid_item_text);
            holder.redCornerView = (TextView) v.findViewById(R.id.adapter_shiyi_grid_item_redcorner);
            if (position == 2) {
                holder.cornerImage = (SimpleDraweeView) v.findViewById(R.id.adapter_shiyi_grid_item_leftcorner);
            }
        }
        v.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View v) {
        holder = (DressingViewHolder) v.getTag();
    }

    @Override
    protected void bindItem(final MenuDetailEntity entity, int position, int type) {
        // An ad row with no native ad is left unbound, since normal binding needs rootLayout that
        // ad views lack.
        if (type == 1) {
            final NativeAdModel nativeAd = entity.getNativeAd();
            if (nativeAd == null) {
                return;
            }
            holder.adRootLayout.setLayoutParams(adLayoutParams);
            holder.adTitleView.setText(nativeAd.getTitle());
            // An ad with no image list loads an empty URL.
            String imageUrl = ListUtils.isEmpty(nativeAd.getImgUrls()) ? "" : nativeAd.getImgUrls().get(0);
            ImageLoader.loadImage(holder.adImageView, imageUrl);
            // Visibility is set both ways because a recycled view may still show the tag from a
            // previous ad.
            if ("gdt".equals(nativeAd.getType())) {  // add gdt tag
                holder.adTagView.setVisibility(View.VISIBLE);
            }else{
                holder.adTagView.setVisibility(View.GONE);
            }
            // setExposed marks the entity after the first report, so later binds of the same
            // entity can skip onExpose through isExposed.
            if (!entity.isExposed()) {
                nativeAd.onExpose(holder.adRootLayout);
            }
            entity.setExposed();

            holder.adRootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.onClick(v,new AdClickHandler());
                }
            });
            return; //立即返回
        }

        holder.rootLayout.setLayoutParams(normalLayoutParams);

        // A blank title becomes a single space, which TextUtils.isEmpty treats as non-empty. The
        // next check therefore passes, and openMenuItem's empty-title guard does not block taps on
        // this entity.
        if (TextUtils.isEmpty(entity.title)) {
            entity.title = " ";// for empty usage
        }

        if (!TextUtils.isEmpty(entity.title)) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(entity.title);
            // adStatus 1 indents the title by 30dp; the else branch resets the padding because
            // recycled views keep the previous row's value.
            if (entity.adStatus == 1) {
                holder.textView.setPadding(ScreenUtils.dpToPx(30.0F), 0, 0, 0); // energy
            }else {
                holder.textView.setPadding(0, 0, 0, 0); // energy
            }
            // Type 2 loads the GIF URL and shows the corner image only when isHeji() is true.
            // ArCamera entries load mainImgUrl with the extra flag. A type 4 row of any other
            // openType loads no image here.
            if (type == 2) {
                ImageLoader.loadImage(holder.imageView, entity.gifUrl, true);
                holder.cornerImage.setVisibility(entity.isHeji() ? View.VISIBLE : View.GONE);
            } else if ("ArCamera".equals(getItem(position).openType)) {
                ImageLoader.loadImage(holder.imageView, entity.mainImgUrl, true);
            } else if (type == 0) {
                ImageLoader.loadImage(holder.imageView, entity.mainImgUrl);
            }
        } else {
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.ic_tabshiyi_more);
        }
        // For itemId "12" the key is "Dressing|12"; the badge shows only while RedDotManager holds
        // that tag.
        String redDotKey = "Dressing|" + entity.itemId;
        if (RedDotManager.containsTag(redDotKey)) {
            holder.redCornerView.setVisibility(View.VISIBLE);
        } else {
            holder.redCornerView.setVisibility(View.GONE);
        }
        // openMenuItem reads this list back by index, with the key at 0 and the badge view at 1,
        // so this order must stay.
        List<Object> reds = new ArrayList<Object>();
        reds.add(redDotKey);
        reds.add(holder.redCornerView);
        holder.rootLayout.setTag(reds);

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuItem(v, entity);
            }
        });
    }

    /**
     * Choose mode is checked first. Outside it, dreType 1 wins over openType, and an openType with
     * no branch of its own, including null, lands on DressingThemeActivity. The casts to Activity
     * on the request paths need the adapter's context to be an Activity.
     */
    private void openMenuItem(View v, MenuDetailEntity entity) {
        if (TextUtils.isEmpty(entity.title)) {
            return;
        }
        Intent intent = new Intent();
        if (chooseMode) {
            // Starts with request code 5001 and returns at once, skipping the shared extras,
            // stats, red-dot clearing and energy steps below.
            if ("VideoLocalChoose".equals(entity.openType)) {
                intent.setClass(getContext(), SelectVideoActivity.class);
                intent.putExtra("istochooseractivity", 1);// for choose
                intent.putExtra("notimelimit",true);
                ((Activity) getContext()).startActivityForResult(intent, 5001);
                return;
            }
            if (entity.isHeji()) {
                intent.setClass(getContext(), ARListActivity.class);
                intent.putExtra("KEY_TITLE", entity.title);
                intent.putExtra("KEY_PARENT_ID", entity.getParentId());
            } else {
                // A tap within 3.5 seconds of the last guide launch is dropped before any extras
                // or stats are added.
                if (navigating)
                    return;
                navigating = true;
                intent.setClass(getContext(), ARGuideActivity.class);
                intent.putExtra("videoUrl", entity.videoUrl);
                intent.putExtra("bean", entity);
                intent.putExtra("gameInfo", magicGroupInfo);
                HashMap<String, String> log = new HashMap<String, String>();
                log.put("action", "click");
                log.put("typeId", "dressing_camera");
                log.put("subTypeId", "theme");
                log.put("itemId", entity.itemId);
                log.put("from", "dressing");
                StatsRecorder.recordStatsMap(getContext(), log);
                // block repeated taps for a short while
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigating = false;
                    }
                },3500L);
            }
        } else if (entity.dreType == 1) {
            intent.setClass(getContext(), DressingChangeFaceActivity.class);
            intent.putExtra("bean", entity);
        } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Schema")) { // schema
            // The entry's url is parsed into an implicit VIEW intent, which replaces the empty
            // intent built above.
            String uriStr = entity.url;

            Uri uri = Uri.parse(uriStr);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("gameInfo", magicGroupInfo);
            intent.putExtra("request_from", "dressing");
        } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Webview")) {
            intent.setClass(getContext(), WebViewActivity.class);
            if (entity != null) {
                intent.putExtra("tb", MineNavigator.getInstance().buildWebViewBundle(11, entity.title, entity.url, entity.canShare, ShareInfoEntity.convertMenuDetailEntity(entity,entity.infoClass,ActionFrom.My)));
            }
        } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("Change")) {
            intent.setClass(getContext(), MagicHomeActivity.class);
            // If putExtra throws ClassCastException, the cache is cleared through
            // KeyboardUtils.clearArrayMapCache and the put is tried once more; a second failure
            // propagates.
            try {
                intent.putExtra("itemId", entity.itemId);
            } catch (ClassCastException e) {
                KeyboardUtils.clearArrayMapCache();
                intent.putExtra("itemId", entity.itemId);
            }
            intent.putExtra("shareUrl", entity.shareUrl);
            intent.putExtra("shareTitle", entity.shareTitle);
            intent.putExtra("shareDesc", entity.shareDescription);
            intent.putExtra("shareFlags", entity.shareFlags);
            intent.putExtra("gameInfo", DressingMenuEntity.MagicGoupInfo.getMagicGroupInfo(magicGroupInfo, entity.group));
        } else if (!TextUtils.isEmpty(entity.openType)
                && (entity.openType.equals("Album") || entity.openType.equals("VideoChange"))) {
            // With no preview URL the album home screen opens; otherwise the guide screen opens.
            if (TextUtils.isEmpty(entity.preUrl)) { // 没有预览视频
                intent.setClass(getContext(), MakeAlbumHomeActivity.class);
            } else {
                intent.setClass(getContext(), MakeAlbumGuideActivity.class);
            }
            intent.putExtra("itemId", entity.itemId);
            intent.putExtra("lead", entity.lead);
            intent.putExtra("preUrl", entity.preUrl);
            intent.putExtra("imageCount", entity.imageCount);
            intent.putExtra("albumUrl", entity.albumUrl);
            intent.putExtra("otype", entity.openType);
            intent.putExtra("uploadThird", entity.uploadThird);

        } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("ArCamera")) { // Ar
            intent.setClass(getContext(), ARListActivity.class);
            intent.putExtra("KEY_PARENT_ID", entity.getParentId());
        } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("MengCamera")) {
            intent.setClass(getContext(), MMCameraActivity.class);
            intent.putExtra("bean", entity);
            if (entity.gameInfo != null) {
                // Copies groupId into id on the entity's own gameInfo, so the change stays on the
                // entity after this call.
                entity.gameInfo.id = entity.gameInfo.groupId;
                intent.putExtra("gameInfo", entity.gameInfo);
            }

            HashMap<String, String> log = new HashMap<String, String>();
            log.put("action", "click");
            log.put("typeId", "dressing_m_camera");
            log.put("subTypeId", "theme");
            log.put("itemId", entity.itemId);
            log.put("from", "dressing");
            StatsRecorder.recordStatsMap(getContext(), log);

        } else { // 普通试衣间
            // MengDressing and VideoFace only add the bean extra; every entry reaching this branch
            // then opens DressingThemeActivity.
            if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("MengDressing")) {
                intent.putExtra("bean", entity);
                if (entity.gameInfo != null) {
                    entity.gameInfo.id = entity.gameInfo.groupId; // id and gourp id.
                    intent.putExtra("gameInfo", entity.gameInfo);
                }
            } else if (!TextUtils.isEmpty(entity.openType) && entity.openType.equals("VideoFace")) { // 换脸试衣间，视频类型
                intent.putExtra("bean", entity);
            }
            intent.setClass(getContext(), DressingThemeActivity.class);
            intent.putExtra("menu_id", entity.itemId);
            intent.putExtra("title_name", entity.title);
            intent.putExtra("columns", entity.column);
            intent.putExtra("locktype", entity.lockType);
        }
        // Every path that reaches here gets the share extras and a click stat, whatever its
        // target.
        intent.putExtra("imgShareTitle", entity.imgShareTitle);
        intent.putExtra("imgShareDefaultText", entity.imgShareDefaultText);
        StatsRecorder.sendClick(entity.typeId, entity.itemId, actionFrom);
        if (trackClicks) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", entity.itemId);
            EventReporter.reportEventWithParams(getContext(), "dressing_click2", params);
        }

        // Choose mode waits for a result under request code 100. Otherwise launch failures, such
        // as no activity handling a schema URI, are caught and printed instead of crashing.
        if (chooseMode) {
            ((Activity) getContext()).startActivityForResult(intent, 100);
        } else {
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // v is the tapped rootLayout, whose tag bindItem set to the key/badge list.
        @SuppressWarnings("unchecked")
        List<Object> reds = (List<Object>) v.getTag();
        // Clearing runs after the launch attempt, so the badge hides even when startActivity
        // failed and was caught.
        String redKey = (String) reds.get(0);
        TextView redView = (TextView) reds.get(1);
        if (RedDotManager.containsTag(redKey)) {
            RedDotManager.clearTag(redKey);
            redView.setVisibility(View.GONE);
        }
        if (entity.needLogClick) {
            StatsRecorder.recordLogClick(getContext(), entity.sessionData);
        }

        if (entity.adStatus == 1) { //如果是长效广告，点击之后，自动产生电池
            EnergyPresenter energyPresenter = new EnergyPresenter();
            energyPresenter.generateEnergy(0, 0L, AdConfig.Area.dreMenuIndex.getIndex(), AdConfig.Channel.self.name());
        }
    }

    /**
     * Ids are positions, so an entry's id changes when rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Built when the adapter is constructed, so it posts to that thread's Looper; it is used only
     * to reset navigating.
     */
    private Handler handler = new Handler();
    private boolean navigating = false;
}
