/*
 * Shows one native ad in a feed either by hosting the view the ad supplies or by filling a layout
 * from its description, title, icon and one or three images. The layout sits in a ViewStub that is
 * inflated at construction when asked, otherwise on the first render; applyTemplateLayout then
 * sets margins, visibility and image sizes from the feed template number and the slot area parsed
 * from the ad key. Exposure is reported at render time, or for delayed-exposure ads from layout
 * and scroll listeners once part of the view is on screen, and the exposed flags on the model and
 * on the NativeAdRef keep it from repeating. EventBus events carrying an ad key collapse the
 * container, drop the bound ad or hide the whole view.
 */
package cn.j.guang.ui.view.ad;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.ad.AdClickHandler;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.NativeAdRef;
import cn.j.hers.business.ad.model.ads.TouTiaoNativeAd;
import cn.j.hers.business.event.AdRenderEvents;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeAdView extends LinearLayout {

    private Context context;
    /**
     * Root of the inflated stub layout; null until inflateAdView runs.
     */
    public View adView;
    private SimpleDraweeView largeImage;
    private SimpleDraweeView threeImageView1;
    private SimpleDraweeView threeImageView2;
    private SimpleDraweeView threeImageView3;
    private TextView userName;
    private TextView groupName;
    private SimpleDraweeView userAvatar;

    private LinkDraweeTextView descView;

    private TextView sourceLabel;
    private ImageView dashedDivider;
    private ImageView gdtThumb;
    private RelativeLayout imgContainer;

    private ViewGroup contentLayout, adContainer, centerContainer, groupLayout;
    private LinearLayout topLine, bottomLine;
    private RelativeLayout tencentContainer;

    private NativeAdModel adModel;
    /**
     * Set only after a successful bindNativeAdRef; the fail and close events clear its ad.
     */
    private NativeAdRef<NativeAdModel> nativeAdRef;
    private View bottomBar, threeImgContainer;
    /**
     * Square cell size for the three-image row, (screen width - 50 dp) / 3; on a 1080 px screen at
     * density 3 that is (1080 - 150) / 3 = 310 px.
     */
    private int imageHeight;

    /**
     * Starts equal to imageHeight; some templates and the postcontent area recompute it, and the
     * new value stays for later binds.
     */
    private int imageWidth;

    /**
     * Large image height at 0.56 of (screen width - 30 dp): (1080 - 90) * 0.56 = 554.4, stored as
     * 554 px.
     */
    private int largeImageHeight;
    /**
     * Only stored and returned here; the attach callbacks do not change it.
     */
    private boolean attached;

    public NativeAdView(Context context) {
        super(context);
        init(context, false);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, false);
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, false);
    }

    /**
     * Passing true inflates the stub at once, so the child view fields are set before the first
     * bind.
     */
    public NativeAdView(Context context, boolean needInflate) {
        super(context);
        init(context, needInflate);
    }

    public NativeAdModel getData() {
        return adModel;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    private void init(Context context, boolean needInflate) {
        this.context = context;
        // The stub defers inflating the ad layout until inflateAdView.
        ViewStub adViewStub = new ViewStub(context);
        adViewStub.setId(R.id.ad_view_stub);
        adViewStub.setLayoutResource(R.layout.ad_gdt_item);
        addView(adViewStub, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Keeps child views from taking focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        imageWidth = imageHeight = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50)) / 3.0);
        largeImageHeight = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(30)) * 560f / 1000f);
        // Registration also happens on attach; the isRegistered check turns the second call into a
        // no-op.
        registerEventBus();
        if (needInflate) {
            inflateAdView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerEventBus();
        // Each addition here is paired with a removal in onDetachedFromWindow, so a detached view
        // stops reacting to layout and scroll.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterEventBus();
        getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    private void inflateAdView() {
        ViewStub stub = (ViewStub) this.findViewById(R.id.ad_view_stub);
        // Inflating replaces the stub in this layout, so later calls find no stub and return
        // early, keeping the child references from the first inflate.
        if (null == stub) return;

        adView = stub.inflate();

        contentLayout = (ViewGroup) adView.findViewById(R.id.content_layout);
        adContainer = (ViewGroup) adView.findViewById(R.id.ad_container);
        centerContainer = (ViewGroup) adView.findViewById(R.id.adCenter);
        topLine = (LinearLayout) adView.findViewById(R.id.ad_top_line);

        descView = (LinkDraweeTextView) adView.findViewById(R.id.ad_desc);
        tencentContainer = (RelativeLayout) adView.findViewById(R.id.adByTencent);
        dashedDivider = (ImageView) adView.findViewById(R.id.adBytencentxuxian);
        sourceLabel = (TextView) adView.findViewById(R.id.adByTencentText);
        gdtThumb = (ImageView) adView.findViewById(R.id.gdt_thumb);
        bottomLine = (LinearLayout) adView.findViewById(R.id.ad_bottom_line);
        bottomBar = adView.findViewById(R.id.ad_bottom_bar);

        //广点通图大图及底部栏

        largeImage = (SimpleDraweeView) adView.findViewById(R.id.ad_largeImg);
        imgContainer = (RelativeLayout) adView.findViewById(R.id.ad_img);


        //底部栏
        groupName = (TextView) adView.findViewById(R.id.ad_gdt_bottom_group_name);
        groupLayout = (ViewGroup) adView.findViewById(R.id.ad_gdt_bottom_group_layout);
        userAvatar = (SimpleDraweeView) adView.findViewById(R.id.ad_gdt_bottom_useravaster);
        userName = (TextView) adView.findViewById(R.id.ad_gdt_bottom_username);

        //三图
        threeImgContainer = adView.findViewById(R.id.template_img3_imgall_1);
        threeImageView1 = (SimpleDraweeView) adView.findViewById(R.id.template_img3_img1);
        threeImageView2 = (SimpleDraweeView) adView.findViewById(R.id.template_img3_img2);
        threeImageView3 = (SimpleDraweeView) adView.findViewById(R.id.template_img3_img3);

    }

    /**
     * template is the feed style number, while adModel.getTemplate() picks the image mode; for a
     * three-image ad with a template outside 0, 1, 4 and 9, the description and image margins and
     * the description line limit are left as they were.
     */
    private void applyTemplateLayout(int template, NativeAdModel adModel) {
        MarginLayoutParams descParams = (MarginLayoutParams) descView.getLayoutParams();
        MarginLayoutParams largeImgParams = (MarginLayoutParams) imgContainer.getLayoutParams();
        //三图
        if (adModel.getTemplate() == NativeAdModel.TEMPLATE_THREE_IMG) {
            switch (template) {
                case 0:
                case 9:
                case 1:
                    descParams.topMargin = ScreenUtils.dp2px(20);
                    largeImgParams.topMargin = ScreenUtils.dp2px(5);
                    largeImgParams.bottomMargin = ScreenUtils.dp2px(8);
                    descView.setMaxLines(3);
                    break;
                case 4:
                    largeImgParams.topMargin = ScreenUtils.dp2px(3);
                    largeImgParams.bottomMargin = ScreenUtils.dp2px(8);
                    descView.setMaxLines(2);
                    break;
            }

        } else {
            descParams.topMargin = ScreenUtils.dp2px(10);
            largeImgParams.topMargin = ScreenUtils.dp2px(9);
            largeImgParams.bottomMargin = ScreenUtils.dp2px(15);
            descView.setMaxLines(2);
        }

        // The margin fields were changed on the existing params objects; setting them again makes
        // the views lay out with the new values.
        descView.setLayoutParams(descParams);
        imgContainer.setLayoutParams(largeImgParams);

        // An ad of type "own" shows a fixed resource string as its source; others show their type
        // name.
        if ("own".equals(adModel.getType())) {
            sourceLabel.setText(context.getString(R.string.ad_community));
        } else {
            sourceLabel.setText(adModel.getTypeName());
        }

        if ("gdt".equals(adModel.getType())) {
            gdtThumb.setVisibility(VISIBLE);
        } else {
            gdtThumb.setVisibility(GONE);
        }

        //各个feed流模板样式控制显隐
        switch (template) {
            case 0:
                tencentContainer.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                break;
            case 1:
                tencentContainer.setVisibility(View.GONE);
                topLine.setVisibility(VISIBLE);
                bottomLine.setVisibility(VISIBLE);
                break;
            case 2:
                tencentContainer.setVisibility(View.VISIBLE);
                sourceLabel.setTextColor(getResources().getColor(R.color.white_normal));
                dashedDivider.setImageResource(R.drawable.ltj_xvxian_bai);
                bottomLine.setVisibility(GONE);
                // The inflated root took the stub's LinearLayout params, so this cast holds.
                LinearLayout.LayoutParams fyjParams = (LayoutParams) adView.getLayoutParams();
                fyjParams.setMargins(0, 0, 0, ScreenUtils.dp2px(10));
                // Example: (1080 - 150) / 3 - 0.5 = 309.5, truncated to 309 px.
                imageWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50)) / 3f - 0.5f);
                break;
            case 3:
                tencentContainer.setVisibility(View.VISIBLE);
                sourceLabel.setTextColor(getResources().getColor(R.color.common_font_color));
                dashedDivider.setImageResource(R.drawable.ltj_xvxian_hui);
                bottomLine.setVisibility(GONE);
                LayoutParams onemoreParams = (LayoutParams) adView.getLayoutParams();
                onemoreParams.setMargins(0, 0, 0, ScreenUtils.dp2px(10));
                imageWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50)) / 3f - 0.5f);
                break;
            case 4:
                tencentContainer.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                imageWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50)) / 3f);
                break;
            case 9:
                tencentContainer.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                break;
            case 5:
                tencentContainer.setVisibility(View.VISIBLE);
                LayoutParams feelingParams = (LayoutParams) adView.getLayoutParams();
                feelingParams.setMargins(0, 0, 0, ScreenUtils.dp2px(10));

                sourceLabel.setTextColor(getResources().getColor(R.color.common_font_color));
                dashedDivider.setImageResource(R.drawable.ltj_xvxian_hui);
                bottomLine.setVisibility(GONE);
                break;
            case 6:
                tencentContainer.setVisibility(View.VISIBLE);
                sourceLabel.setTextColor(getResources().getColor(R.color.common_font_color));
                dashedDivider.setImageResource(R.drawable.ltj_xvxian_hui);
                bottomLine.setVisibility(GONE);
                LayoutParams langParams = (LayoutParams) adView.getLayoutParams();
                langParams.setMargins(0, 0, 0, ScreenUtils.dp2px(10));
                imageWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(50)) / 3f - 0.5f);
                break;

        }
        // The slot area comes from the ad key; an unknown area keeps the template settings as they
        // are.
        AdConfig.Area area = AdUtils.parseSlot(adModel.getKey());
        if (area == AdConfig.Area.unknown) {
            return;
        }
        switch (area) {
            // Ads inside post content drop the source block and both bottom bars, get 12 dp side
            // margins and a background, and on a 1080 px screen narrow the cells to (1080 - 204) /
            // 3 - 0.5 = 291 px and the large image to (1080 - 162) * 0.56 = 514 px.
            case postcontent:
                tencentContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                descParams.topMargin = ScreenUtils.dp2px(12);
                descParams.leftMargin = ScreenUtils.dp2px(12);
                descParams.rightMargin = ScreenUtils.dp2px(12);
                largeImgParams.topMargin = ScreenUtils.dp2px(6);
                largeImgParams.bottomMargin = ScreenUtils.dp2px(7);
                largeImgParams.leftMargin = ScreenUtils.dp2px(12);
                largeImgParams.rightMargin = ScreenUtils.dp2px(12);

                descView.setLayoutParams(descParams);
                imgContainer.setLayoutParams(largeImgParams);

                adView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.shape_ad_bg);
                descView.setMaxLines(2);
                imageWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(68)) / 3f - 0.5f);
                largeImageHeight = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(54)) * 560f / 1000f);
                break;

        }

    }

    /**
     * Applies only when the bound ad hosts its own view and the keys match; it undoes any fixed
     * 300 dp height and hides the data-driven layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClickEvent event) {
        long eventKey = event.getId();

        if (adModel != null && adModel.getAdView() != null) {
            if (adModel.getKey() == eventKey) {
                ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
                if (lp.height != LayoutParams.WRAP_CONTENT) {
                    lp.height = LayoutParams.WRAP_CONTENT;
                    adContainer.setLayoutParams(lp);
                }
                centerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a matching render failure, the ref and the model are cleared and the view hides. The
     * AdClosedEvent it posts reaches this view's own close handler as well, which then finds
     * adModel null and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdRenderFailEvent event) {
        long eventKey = event.getId();

        if (nativeAdRef != null && adModel != null) {
            if (adModel.getKey() == eventKey) {
                nativeAdRef.setNativeAd(null);
                adModel = null;
                adContainer.removeAllViews();
                this.setVisibility(GONE);
                EventBus.getDefault().post(new AdRenderEvents.AdClosedEvent(eventKey));
            }
        }
    }

    /**
     * Clears the ref and the model on a matching key but leaves the view and its contents as they
     * are.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdRenderEvent(AdRenderEvents.AdClosedEvent event) {
        long eventKey = event.getId();

        if (nativeAdRef != null && adModel != null) {
            if (adModel.getKey() == eventKey) {
                nativeAdRef.setNativeAd(null);
                adModel = null;
            }
        }
    }

    /**
     * For delayed-exposure ads, the first layout pass in which getLocalVisibleRect reports a
     * visible part reports exposure once and sets both exposed flags.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            if (NativeAdView.this.getLocalVisibleRect(rect) && adModel != null && !adModel.isExposed() && adModel
                    .isExposeDelay()) {
                adModel.onExpose(NativeAdView.this);
                adModel.setExposed(true);
                if (nativeAdRef != null)
                    nativeAdRef.setExposed();
            }
        }
    };
    /**
     * Same exposure check as the layout listener, run whenever the view tree scrolls.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            Rect rect = new Rect();
            if (NativeAdView.this.getLocalVisibleRect(rect) && adModel != null && !adModel.isExposed() && adModel
                    .isExposeDelay()) {
                adModel.onExpose(NativeAdView.this);
                adModel.setExposed(true);
                if (nativeAdRef != null)
                    nativeAdRef.setExposed();
            }
        }
    };

    /**
     * The ref's exposed flag is passed on, so a recycled row that rebinds an already exposed ref
     * does not report exposure again. On success the ref is stored and marked exposed, including
     * for delayed-exposure ads.
     */
    public boolean bindNativeAdRef(NativeAdRef<NativeAdModel> nativeAdRef, int template) {
        if (nativeAdRef == null) {
            this.setVisibility(GONE);
            return false;
        }
        NativeAdModel adModel = nativeAdRef.getNativeAd();
        boolean isOK = renderAd(adModel, template, nativeAdRef.isExposed());
        if (isOK) { //if render failed, don't set the ref
            NativeAdView.this.nativeAdRef = nativeAdRef;
            nativeAdRef.setExposed();
        }
        return isOK;
    }

    /**
     * Never sets nativeAdRef, and always treats the ad as not yet exposed.
     */
    public boolean bindAd(NativeAdModel adModel, int template) {
        return renderAd(adModel, template, false);
    }

    /**
     * Returns false and hides the view only for a null model; every other path returns true.
     */
    private boolean renderAd(final NativeAdModel adModel, int template, boolean exposed) {
        if (null == adModel) {
            this.setVisibility(View.GONE);
            return false;
        }
        this.setVisibility(View.VISIBLE);
        //如果加载广告一样的话，直接注册事件就行了
        if (adModel == this.adModel) {
            if (adModel instanceof TouTiaoNativeAd)
                ((TouTiaoNativeAd) adModel).registerViewForInteraction(this);
            return true;
        }
        this.adModel = adModel;
        // The stub must be inflated before applyTemplateLayout, which reads the child views.
        inflateAdView();
        applyTemplateLayout(template, adModel);
        final View view = adModel.getAdView();
        //the ad provides its own view
        if (view != null) {
            adContainer.setVisibility(View.VISIBLE);
            centerContainer.setVisibility(View.GONE);

            //fixed container height for these areas
            AdConfig.Area area = AdUtils.parseSlot(adModel.getKey());
            if (area == AdConfig.Area.my_d || area == AdConfig.Area.dreMenuIndex_d || area == AdConfig.Area.dreMenuList_d ||
                    area == AdConfig.Area.dreModelList_d) {
                ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
                lp.height = ScreenUtils.dp2px(300);
                adContainer.setLayoutParams(lp);
            }
            adContainer.removeAllViews();
            // The supplied view may still belong to another parent, and adding a view that already
            // has a parent throws, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            adContainer.addView(view);
            //register
            if (!exposed && !adModel.isExposeDelay()) {
                adModel.onExpose(this);
            }
            // Removes any click listener left by an earlier data-rendered bind.
            setOnClickListener(null);
            return true;
        }

        //render the ad from its data
        centerContainer.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.GONE);
        final String desc = adModel.getDesc();
        String iconUrl = adModel.getIconUrl();
        final String title = adModel.getTitle();

        if (!TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.VISIBLE);
            descView.setTextWithImages(desc, adModel.getTextIcons());
        } else {
            descView.setVisibility(View.GONE);
        }

        if (adModel.getTemplate() == NativeAdModel.TEMPLATE_ONE_IMG) {
            largeImage.setVisibility(View.VISIBLE);
            threeImgContainer.setVisibility(GONE);
            largeImage.getLayoutParams().height = largeImageHeight;
            // An empty or missing image list passes an empty URL to the loader.
            String imageUrl = ListUtils.isEmpty(adModel.getImgUrls()) ? "" : adModel.getImgUrls().get(0);
            ImageLoader.loadImage(largeImage, imageUrl);

        } else {
            largeImage.setVisibility(View.GONE);
            if (!ListUtils.isEmpty(adModel.getImgUrls())) {
                setThreeAdImgs(adModel.getImgUrls());
            } else {
                threeImgContainer.setVisibility(GONE);
            }

        }

        // The group block shows the ad's type name and is hidden when that is empty.
        if (TextUtils.isEmpty(adModel.getTypeName())) {
            groupLayout.setVisibility(GONE);
        } else {
            groupLayout.setVisibility(VISIBLE);
            groupName.setText(adModel.getTypeName());
        }


        if (TextUtils.isEmpty(iconUrl)) {
            userAvatar.setVisibility(GONE);
        } else {
            userAvatar.setVisibility(VISIBLE);
            ImageLoader.loadImage(userAvatar, iconUrl);
        }

        userName.setText(title);
        // Same exposure rule as for ads with their own view.
        if (!exposed && !adModel.isExposeDelay()) {
            Logger.logDebug(TouTiaoNativeAd.TAG, "register = " + adModel.getTitle());
            adModel.onExpose(this);
        }

        // A TouTiaoNativeAd registers this view for its own interaction handling; any other ad
        // gets a click listener that forwards to adModel.onClick.
        if (adModel instanceof TouTiaoNativeAd) {
            ((TouTiaoNativeAd) adModel).registerViewForInteraction(this);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adModel.onClick(v, new AdClickHandler());
                }
            });
        }

        return true;
    }

    /**
     * Cell sizes are set on every call from imageWidth and imageHeight as applyTemplateLayout left
     * them. With one or two URLs the unused cells are INVISIBLE rather than GONE, so the filled
     * cells keep their positions; with more than three, only the first three load.
     */
    private void setThreeAdImgs(List<String> list) {
        if (list.size() == 0) {
            threeImgContainer.setVisibility(GONE);
            return;
        }
        threeImgContainer.setVisibility(VISIBLE);
        threeImageView1.getLayoutParams().height = imageHeight;
        threeImageView1.getLayoutParams().width = imageWidth;
        threeImageView2.getLayoutParams().height = imageHeight;
        threeImageView2.getLayoutParams().width = imageWidth;
        threeImageView3.getLayoutParams().height = imageHeight;
        threeImageView3.getLayoutParams().width = imageWidth;

        switch (list.size()) {
            case 1:
                ImageLoader.loadImage(threeImageView1, list.get(0));
                threeImageView1.setVisibility(VISIBLE);
                threeImageView2.setVisibility(INVISIBLE);
                threeImageView3.setVisibility(INVISIBLE);
                break;
            case 2:
                ImageLoader.loadImage(threeImageView1, list.get(0));
                ImageLoader.loadImage(threeImageView2, list.get(1));
                threeImageView1.setVisibility(VISIBLE);
                threeImageView2.setVisibility(VISIBLE);
                threeImageView3.setVisibility(INVISIBLE);
                break;
            default:
                threeImageView1.setVisibility(VISIBLE);
                threeImageView2.setVisibility(VISIBLE);
                threeImageView3.setVisibility(VISIBLE);
                ImageLoader.loadImage(threeImageView1, list.get(0));
                ImageLoader.loadImage(threeImageView2, list.get(1));
                ImageLoader.loadImage(threeImageView3, list.get(2));
                break;
        }
    }

}
