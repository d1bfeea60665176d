/*
 * Binds a mixed list of home-feed and dressing entries to row views in one of two layouts, picked
 * by style when a row is first inflated. getView finds or creates a ViewHolder and then takes one
 * of three paths: a native ad (style 1 only) that returns early, a dressing entry when showShiyi
 * is set, or a timeline entry. A timeline entry gets an optional day header, an offline marker and
 * one of several card variants chosen by infoClass. Each bind helper sets the image height before
 * loading when the entity carries its picture size; otherwise loadImage resizes the view once the
 * image arrives. Share and collect taps go to OnItemActionListener, while dressing buttons start
 * DressingTakePhotoActivity directly.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.cosplay.DressingTakePhotoActivity;
import cn.j.guang.ui.view.ad.NativeAdView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.cosplay.ShiyiListItemEntity;
import cn.j.hers.business.model.stream.HomeListItemEntity;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelineAdapter extends BaseAdapter
{
    /**
     * Fixed at construction. When true, every non-ad row is bound as a dressing entry and the
     * timeline path is never taken.
     */
    private boolean showShiyi = false;
    private boolean showDate = true;
    private Context context;
    /**
     * The adapter's own list, filled only through setItems. It may hold either entity type, and
     * getView checks the runtime type of each element.
     */
    private List<Object> items = new ArrayList<Object>();
    // 1: 单列时间线样式, 2: 双列主题样式
    private int style = 1;
    /**
     * The last entity of each type seen by getView. Because these are fields, each is overwritten
     * only when the current element has its type; otherwise it keeps the value from an earlier
     * row. The bind paths read these fields rather than the element itself.
     */
    HomeListItemEntity homeItem = null;
    ShiyiListItemEntity shiyiItem = null;

    /**
     * Receives share and collect taps. Each click handler checks it for null, so taps do nothing
     * until it is set.
     */
    private OnItemActionListener listener;

    public interface OnItemActionListener
    {
        public void onItemClick(HomeListItemEntity entity);

        public void onCollectClick(HomeListItemEntity item, ImageView iconView, TextView textView);
    }

    public TimelineAdapter(Context context, boolean showShiyi)
    {
        super();
        this.context = context;
        this.showShiyi = showShiyi;
    }

    public void setItems(ArrayList<?> items)
    {
        // Copies the given elements into the adapter's own list, so later changes to the argument
        // are not seen until setItems is called again. It then notifies the list so rows are
        // redrawn.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list. Style chooses the layout only when a row is inflated, and a holder
     * built under one style lacks the views looked up only for the other. Rows therefore stay
     * filled for the style that was in effect when they were created.
     */
    public void setStyle(int style)
    {
        this.style = style;
    }

    public void setShowDate(boolean showDate)
    {
        this.showDate = showDate;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Positions past the end return null instead of throwing.
        return position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position itself serves as the id, so ids change when setItems reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        final ViewHolder holder;

        // A fresh row is inflated from the layout for the current style, and its child views are
        // looked up once into a ViewHolder kept in the view's tag. A reused row just reads that
        // tag back.
        if (convertView == null)
        {
            if (style == 1)
            {
                convertView = View.inflate(context, R.layout.adapter_timeline, null);
            }
            else
            {
                convertView = View.inflate(context, R.layout.adapter_dressing_theme_twocolumns, null);
            }

            holder = new ViewHolder();

            holder.oldView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_old_view);
            holder.newView = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_new_view);
            holder.activityView = (LinearLayout)convertView.findViewById(R.id.adapter_timeline_activity_view);

            holder.price = (TextView) convertView.findViewById(R.id.adapter_timeline_price);
            holder.offlineIcon = (ImageView) convertView.findViewById(R.id.adapter_timeline_xiajia);
            holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_timeline_date_layout);
            holder.dateTime = (TextView) convertView.findViewById(R.id.adapter_timeline_date_time);
            holder.image = (SimpleDraweeView) convertView.findViewById((R.id.adapter_timeline_image));
            holder.text = (TextView) convertView.findViewById(R.id.adapter_timeline_txt);
            holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_type_layout);
            holder.typeNameNew = (TextView) convertView.findViewById(R.id.adapter_timeline_typeName_new);
            holder.issueNew = (TextView) convertView.findViewById(R.id.adapter_timeline_issue_new);
            holder.loadingNew = (ProgressBar) convertView.findViewById(R.id.adapter_timeline_image_loading_new);
            holder.imageNew = (SimpleDraweeView) convertView.findViewById((R.id.adapter_timeline_image_new));
            holder.titleNew = (TextView) convertView.findViewById(R.id.adapter_timeline_title_new);
            holder.descriptionNew = (TextView) convertView.findViewById(R.id.adapter_timeline_description_new);

            holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_share);
            holder.collectionLayout = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection);
            holder.collectionIcon = (ImageView) convertView.findViewById(R.id.adapter_timeline_collection_icon);
            holder.collectionText = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt);

            holder.shareLayoutNew = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_share_new);
            holder.collectionLayoutNew = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection_new);
            holder.collectionIconNew = (ImageView) convertView.findViewById(R.id.adapter_timeline_collection_icon_new);
            holder.collectionTextNew = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt_new);

            holder.coverLayer = (ViewGroup) convertView.findViewById(R.id.adapter_timeline_zhedangceng);

            // Ad and dressing-button views are looked up only for style 1, and activity-card views
            // only for style 2. The branches below that touch them run only under the matching
            // style.
            if (style == 1)
            {
                holder.shiyiLayout = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_shiyi);
                holder.shiyiLayoutNew = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_shiyi_new);
                holder.adView = (NativeAdView) convertView.findViewById(R.id.gdtadview);
            }

            if(style == 2){
                holder.activityImage = (SimpleDraweeView) convertView.findViewById(R.id.adapter_timeline_image_activity);
                holder.activityLoading = (ProgressBar) convertView.findViewById(R.id.adapter_timeline_image_loading_activity);
                holder.activityCollection = (LinearLayout) convertView.findViewById(R.id.adapter_timeline_collection_activity);
                holder.activityCollectionIcon = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_icon_activity);
                holder.activityCollectionText = (TextView) convertView.findViewById(R.id.adapter_timeline_collection_txt_activity);
                holder.activityPrice = (TextView) convertView.findViewById(R.id.adapter_timeline_price_activity);
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Dispatches on the runtime type. An element of any other type leaves both entity fields
        // unchanged.
        final Object item = items.get(position);
        if(item instanceof HomeListItemEntity){
            homeItem  = (HomeListItemEntity)item;
        }else if(item instanceof ShiyiListItemEntity){
            shiyiItem = (ShiyiListItemEntity)item;
        }


        if (style == 1)
        {
            // Under style 1, a home entity carrying a native ad shows the ad view. The old card,
            // dressing button, offline icon, cover layer and day header are hidden, and the row is
            // returned before any other binding.
            if (homeItem != null && homeItem.getNativeAd() != null)
            {
                holder.adView.setVisibility(View.VISIBLE);
                holder.adView.bindNativeAdRef(homeItem, 0);
                holder.shiyiLayoutNew.setVisibility(View.GONE);
                holder.oldView.setVisibility(View.GONE);
                holder.offlineIcon.setVisibility(View.GONE);
                holder.coverLayer.setVisibility(View.GONE);
                holder.dateLayout.setVisibility(View.GONE);
                return convertView;
            }
            else
            {
                // Hidden again for non-ad rows because a recycled view may last have shown an ad.
                holder.adView.setVisibility(View.GONE);
            }
        }

        // 处理实衣搭配item
        if(showShiyi){
            holder.oldView.setVisibility(View.VISIBLE);
            if (style == 1)
                holder.newView.setVisibility(View.GONE);
            // Binds shiyiItem, the last dressing entity seen, so this path expects the list to
            // hold ShiyiListItemEntity elements.
            bindShiyi(holder, shiyiItem);
            // A lock value of 1 shows the cover layer over the card. Any other value hides it,
            // which also clears it on a recycled row.
            if (shiyiItem.lock == 1)
            {
                holder.coverLayer.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.coverLayer.setVisibility(View.GONE);
            }
        } else{
            // 处理时间线item
            // 日期处理
            boolean sameAsToday = DateFormatUtil.isSameDayAsToday(homeItem.timeStamp * 1000L);
            // timeStamp is multiplied by 1000 to give milliseconds, so it is stored in seconds. A
            // header appears only for entries not from today, only while showDate is on, and only
            // on row 0 or when the previous row falls on another day. For example, rows from
            // yesterday 20:00, yesterday 09:00 and two days ago 18:00 show headers on rows 0 and 2
            // only.
            if (!sameAsToday && showDate)
            { // 如果不是当天, 且需要展示日期
                if(position == 0){
                    holder.dateLayout.setVisibility(View.VISIBLE);
                    holder.dateTime.setText(DateFormatUtil.formatDate(new Date(homeItem.timeStamp * 1000L)));
                } else{
                    // The previous element is cast to HomeListItemEntity, so in timeline mode
                    // every element must be of that type.
                    HomeListItemEntity lastItem = (HomeListItemEntity)items.get(position-1);
                    boolean isSameDate = DateFormatUtil.isSameDay(homeItem.timeStamp * 1000L, lastItem.timeStamp * 1000L);
                    if(!isSameDate){ // 如果和前面这个item时间戳不是同一天
                        holder.dateLayout.setVisibility(View.VISIBLE);
                        holder.dateTime.setText(DateFormatUtil.formatDate(new Date(homeItem.timeStamp * 1000L)));
                    } else{
                        holder.dateLayout.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                holder.dateLayout.setVisibility(View.GONE);
            }

            // An offline value of 1 shows the offline marker; every other value hides it.
            if(homeItem.offline == 1){
                holder.offlineIcon.setVisibility(View.VISIBLE);
            }else{
                holder.offlineIcon.setVisibility(View.GONE);
            }



            if (style == 1)
            {
                // The emptiness check runs first, so a null infoClass never reaches equals. An
                // entry with no infoClass or any other value falls through to the older card in
                // the else branch.
                if(!TextUtils.isEmpty(homeItem.infoClass) && homeItem.infoClass.equals(HomeListItemEntity.INFO_NEW)){
                    holder.oldView.setVisibility(View.GONE);
                    holder.newView.setVisibility(View.VISIBLE);
                    bindMix(holder, homeItem);
                    if(homeItem.dressingId == 0){
                        holder.shiyiLayoutNew.setVisibility(View.GONE);
                    } else{
                        holder.shiyiLayoutNew.setVisibility(View.VISIBLE);
                        // The entity is stored in the button's tag and read back in the click
                        // handler. A recycled row's button therefore acts on the entity bound
                        // last, not on one captured earlier.
                        holder.shiyiLayoutNew.setTag(homeItem);
                        holder.shiyiLayoutNew.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                                Intent intent = new Intent();
                                intent.setClass(context, DressingTakePhotoActivity.class);
                                // This button passes the dressing id, type, download url and
                                // download size to the activity. The older card's dressing button
                                // passes only the id.
                                intent.putExtra("dressing_id", item.dressingId);
                                intent.putExtra("type", item.type);
                                intent.putExtra("KEY_DOWN_LOAD_URL",item.downloadUrl);
                                intent.putExtra("KEY_DOWN_LOAD_SIZE",item.downloadSize);
                                context.startActivity(intent);
                            }
                        });
                    }

                    holder.shareLayoutNew.setTag(homeItem);
                    holder.collectionLayoutNew.setTag(homeItem);

                    holder.shareLayoutNew.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null)
                            {
                                listener.onItemClick(item);
                            }
                        }
                    });

                    // Along with the entity, the collect handler hands the listener this card's
                    // INFO_NEW icon and text views.
                    holder.collectionLayoutNew.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null)
                            {
                                listener.onCollectClick(item, holder.collectionIconNew, holder.collectionTextNew);
                            }
                        }
                    });
                }else{
                    // Older card: bindHome fills the title, price and image, and the non-INFO_NEW
                    // share, collect and dressing views are used.
                    holder.oldView.setVisibility(View.VISIBLE);
                    holder.newView.setVisibility(View.GONE);
                    bindHome(holder, homeItem);
                    if(homeItem.dressingId == 0){
                        holder.shiyiLayout.setVisibility(View.GONE);
                    } else{
                        holder.shiyiLayout.setVisibility(View.VISIBLE);
                        holder.shiyiLayout.setTag(homeItem);
                        holder.shiyiLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                                Intent intent = new Intent();
                                intent.setClass(context, DressingTakePhotoActivity.class);
                                intent.putExtra("dressing_id", item.dressingId);
                                context.startActivity(intent);
                            }
                        });
                    }

                    holder.shareLayout.setTag(homeItem);
                    holder.collectionLayout.setTag(homeItem);

                    holder.shareLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null)
                            {
                                listener.onItemClick(item);
                            }
                        }
                    });

                    holder.collectionLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null)
                            {
                                listener.onCollectClick(item, holder.collectionIcon, holder.collectionText);
                            }
                        }
                    });
                }
            }
            else
            {
                // Style 2 has three card variants shown one at a time: INFO_NEW, INFO_ACTIVITY and
                // the older card. Each branch sets the visibility of all three containers, so a
                // recycled row never keeps a previous variant.
                if(!TextUtils.isEmpty(homeItem.infoClass) && homeItem.infoClass.equals(HomeListItemEntity.INFO_NEW)){ // 最新样式
                    holder.oldView.setVisibility(View.GONE);
                    holder.newView.setVisibility(View.VISIBLE);
                    holder.activityView.setVisibility(View.GONE);
                    bindMix(holder,homeItem);

                    holder.shareLayoutNew.setTag(homeItem);
                    holder.collectionLayoutNew.setTag(homeItem);

                    holder.shareLayoutNew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null) {
                                listener.onItemClick(item);
                            }
                        }
                    });
                    holder.collectionLayoutNew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null) {
                                listener.onCollectClick(item, holder.collectionIconNew, holder.collectionTextNew);
                            }
                        }
                    });
                } else if(!TextUtils.isEmpty(homeItem.infoClass)&&homeItem.infoClass.equals(HomeListItemEntity.INFO_ACTIVITY)){ // 活动样式
                    // The activity card shows price, original price and discount, and it gets no
                    // share or collect handlers here.
                    holder.oldView.setVisibility(View.GONE);
                    holder.newView.setVisibility(View.GONE);
                    holder.activityView.setVisibility(View.VISIBLE);
                    bindActivity(holder,homeItem);
                } else{
                    holder.oldView.setVisibility(View.VISIBLE);
                    holder.newView.setVisibility(View.GONE);
                    holder.activityView.setVisibility(View.GONE);
                    bindHome(holder, homeItem);

                    holder.shareLayout.setTag(homeItem);
                    holder.collectionLayout.setTag(homeItem);

                    holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null) {
                                listener.onItemClick(item);
                            }
                        }
                    });

                    holder.collectionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeListItemEntity item = (HomeListItemEntity) v.getTag();
                            if (listener != null) {
                                listener.onCollectClick(item, holder.collectionIcon, holder.collectionText);
                            }
                        }
                    });
                }
            }

        }
        return convertView;
    }

    /**
     * Sets a height that keeps the picture's aspect ratio at the width it will be drawn: usable
     * width times picHeight over picWidth. Callers reach it only when both sizes are non-zero,
     * which avoids dividing by zero. The params are cast to RelativeLayout.LayoutParams, so the
     * view's parent must be a RelativeLayout.
     */
    public void adjustImageHeight(final ImageView imageView, HomeListItemEntity item)
    {
        // 计算高度
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int height = 0;
        if (style == 1)
        {
            // Style 1 uses the full width less 40 density-scaled units. On a 1080 px screen with
            // density 3 that is 960 px, so an 800 x 600 picture gets 960 * 600 / 800 = 720.
            height = DensityUtils.roundToInt((DailyNew.displayMetrics.widthPixels - DailyNew.density * 40.0F) * item.picHeight / item.picWidth);
        }
        else
        {
            // Style 2 removes three gaps of dpToPx(10) and splits the rest into two columns. If
            // dpToPx(10) gives 30 on a 1080 px screen, the cell is (1080 - 90) / 2 = 495. A 600 x
            // 900 picture then gets 495 * 900 / 600 = 742.5, which roundToInt turns into an int.
            height = DensityUtils.roundToInt((DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(10.0F) * 3) / 2.0F * item.picHeight / item.picWidth);
        }

        // The existing params object is changed in place without calling setLayoutParams. Callers
        // then start the image load on the same view.
        params.height = height;
    }

    /**
     * Same computation for dressing entries, using imgWidth and imgHeight. bindShiyi calls it only
     * when both are non-zero.
     */
    public void adjustImageHeight(final ImageView imageView, ShiyiListItemEntity item)
    {
        // 计算高度
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int height = 0;
        if (style == 1)
        {
            height = DensityUtils.roundToInt((DailyNew.displayMetrics.widthPixels - DailyNew.density * 40.0F) * item.imgHeight / item.imgWidth);
        }
        else
        {
            height = DensityUtils.roundToInt((DailyNew.displayMetrics.widthPixels - ScreenUtils.dpToPx(10.0F) * 3) / 2.0F * item.imgHeight / item.imgWidth);
        }

        params.height = height;
    }

    /**
     * Used when the entity's picture size is unknown. The image is loaded with a listener that
     * sizes the view from the decoded image's own width and height once that image is set.
     */
    private void loadImage(final SimpleDraweeView image,String imageUrl){
        ImageLoader.bindController(imageUrl, image, new BaseControllerListener()
        {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable)
            {
                // Only results of type ImageInfo carry the values used below. Anything else leaves the
                // height unchanged.
                if(!(imageInfo instanceof ImageInfo)){
                    return;
                }
                ImageInfo loadinfo = (ImageInfo) imageInfo;
                // 获取布局参数 根据图片大小调整布局参数
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                int height = 0;
                if(style == 1){
                    // The height is the usable width scaled by the image height over its width. In style 2
                    // the width is first split across two columns.
                    height = DensityUtils.roundToInt((ScreenUtils.getScreenWidth() - DailyNew.density * 40.0F) * loadinfo.getHeight()
                            / loadinfo.getWidth());
                } else{
                    // If dpToPx(10) gives 30 on a 1080 px screen, a 1000 x 500 image gets (1080 -
                    // 90) / 2 * 500 / 1000 = 247.5 before rounding.
                    height = DensityUtils.roundToInt((ScreenUtils.getScreenWidth()-ScreenUtils.dpToPx(10.0F)*3)/2.0F*loadinfo.getHeight()/loadinfo.getWidth());
                }

                // 调整高度
                params.height = height;
                // Unlike adjustImageHeight, this calls setLayoutParams, which requests a new
                // layout so the height takes effect on a view that may already be on screen.
                image.setLayoutParams(params);
            }
        });
    }

    /**
     * Binds a dressing entry into the older card's image and title views.
     */
    private void bindShiyi(ViewHolder holder, final ShiyiListItemEntity item)
    {
        // A zero width or height routes to loadImage, which also keeps adjustImageHeight from
        // dividing by zero.
        if (item.imgHeight == 0 || item.imgWidth == 0)
        {
            loadImage(holder.image, item.imgUrl);
        } else{
            // 尺寸已知时先设定高度再加载图片, 否则在图片加载完成后调整高度
            adjustImageHeight(holder.image,item);
            ImageLoader.loadImage(holder.image,item.imgUrl);
        }
        holder.text.setText(item.title + "");
        holder.text.setVisibility(View.VISIBLE);
        // Only style 1 hides the price and the share, collect and dressing buttons for dressing
        // rows. Under style 2 their visibility is left as it was.
        if(style == 1){
            holder.price.setVisibility(View.GONE);
            holder.collectionLayout.setVisibility(View.GONE);
            holder.shareLayout.setVisibility(View.GONE);
            holder.shiyiLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the older card: image from url, then title and price.
     */
    private void bindHome(ViewHolder holder, HomeListItemEntity item)
    {
        // 尺寸已知时先设定高度再加载图片, 否则在图片加载完成后调整高度
        if (item.picWidth == 0 || item.picHeight == 0)
        {
            loadImage(holder.image, item.url);
        } else{
            adjustImageHeight(holder.image, item);
            ImageLoader.loadImage(holder.image, item.url);
        }
        holder.text.setText(item.title);
        // The price is appended after a yuan sign by plain string concatenation, with no number
        // formatting.
        holder.price.setText("￥" + item.price);
    }

    /**
     * Loads the INFO_NEW card from imgUrl, whereas bindHome and bindActivity read url. Its size
     * check still uses picWidth and picHeight.
     */
    private void bindMix(ViewHolder holder,HomeListItemEntity entity){
        if(entity.picWidth == 0 || entity.picHeight == 0){
            loadImage(holder.imageNew,entity.imgUrl);
        } else{
            adjustImageHeight(holder.imageNew,entity);
            ImageLoader.loadImage(holder.imageNew, entity.imgUrl);
        }


        // The type row is hidden for every INFO_NEW card.
        holder.typeLayout.setVisibility(View.GONE);

        // The title and share button appear only when their flag equals 1. The description appears
        // whenever it is non-empty.
        if(entity.showTitle == 1){
            holder.titleNew.setVisibility(View.VISIBLE);
            holder.titleNew.setText(entity.title);
        } else{
            holder.titleNew.setVisibility(View.GONE);
        }
        if(entity.showShareBtn == 1){
            holder.shareLayoutNew.setVisibility(View.VISIBLE);
        } else{
            holder.shareLayoutNew.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(entity.description)){
            holder.descriptionNew.setVisibility(View.GONE);
        } else{
            holder.descriptionNew.setVisibility(View.VISIBLE);
            holder.descriptionNew.setText(entity.description);
        }
    }

    /**
     * Binds the style 2 activity card: image, current price, struck-through original price, and
     * discount with the 折 suffix.
     */
    private void bindActivity(ViewHolder holder,HomeListItemEntity entity){
        if (entity.picWidth == 0 || entity.picHeight == 0)
        {
            loadImage(holder.activityImage, entity.url);
        } else{
            adjustImageHeight(holder.activityImage, entity);
            ImageLoader.loadImage(holder.activityImage, entity.url);
        }

        holder.activityPrice.setText("￥" + entity.price);
        holder.activityCollectionIcon.setText("原价:"+"￥" + entity.originalPrice);
        // The strike-through flag is set on this TextView's own Paint, so the line is drawn across
        // the original price text.
        holder.activityCollectionIcon.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //中划线
        holder.activityCollectionText.setText(entity.discount+"折");
    }

    /**
     * Holds every child view either layout may contain. Fields looked up only for the other style
     * stay null on a given row.
     */
    private static class ViewHolder
    {
        TextView price;
        TextView text; // 标题
        ImageView offlineIcon;
        RelativeLayout dateLayout;
        TextView dateTime;
        SimpleDraweeView image;
        ViewGroup coverLayer;

        NativeAdView adView;


        LinearLayout oldView;
        LinearLayout newView;
        LinearLayout activityView;

        LinearLayout typeLayout;
        TextView typeNameNew;
        TextView issueNew;
        ProgressBar loadingNew;
        SimpleDraweeView imageNew;
        TextView titleNew;
        TextView descriptionNew;

        LinearLayout shareLayout;
        LinearLayout collectionLayout;
        ImageView collectionIcon;
        TextView collectionText;

        LinearLayout shareLayoutNew;
        LinearLayout collectionLayoutNew;
        ImageView collectionIconNew;
        TextView collectionTextNew;
        LinearLayout shiyiLayout;
        LinearLayout shiyiLayoutNew;
        // about activity style
        SimpleDraweeView activityImage;
        ProgressBar activityLoading;
        LinearLayout activityCollection;
        TextView activityCollectionIcon;
        TextView activityCollectionText;
        TextView activityPrice;
    }
}
