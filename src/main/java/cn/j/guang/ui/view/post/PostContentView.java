/*
 * Builds the body of a post's detail view as a vertical stack of text, image and sticker views,
 * one per item split from the post's content string. Images load in two stages. First, a chain
 * posted on the main handler loads each image one after another: the first_pic_url when the image
 * has one, otherwise the full pic_url. Then a visibility pass puts on-screen images whose full
 * picture was held back into a queue and loads them one at a time, showing the low-res picture
 * until the full one arrives. The pass runs 300 ms after addContent and again when the host
 * activity reports position 0; it also starts or stops animations and attaches or detaches
 * controllers as images enter or leave the screen.
 */
package cn.j.guang.ui.view.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.text.LinkDraweeTextView;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.zendador.ui.helper.AtClickHelper;
import cn.talrolor.guang.ui.adapter.PostDetailAdapter;
import cn.j.guang.ui.model.ImgContentItem;
import cn.j.guang.ui.model.MultiContentItem;
import cn.j.guang.ui.model.StickerContentItem;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.TextFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.UrlSigner;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 贴子详情的正文部分
 */
public class PostContentView extends LinearLayout implements PostDetailAdapter.OnPositionChangedListener {

    /**
     * Views whose full picture is held back because they have a first picture; index-aligned with
     * imageUrls.
     */
    private ArrayList<LargeDraweeView> imageViews = new ArrayList<>();
    /**
     * Full pic_url for each entry of imageViews at the same index; these URLs are also the keys of
     * controllers, loadedFlags and pendingViews.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Maps a full pic_url to its first_pic_url, an empty string when there is none; source of the
     * low-res request.
     */
    private HashMap<String, String> firstPicUrls = new HashMap<>();
    /**
     * Controllers built by loadNextPendingImage, keyed by full URL; an entry exists from the start
     * of a load, so a key without a true loadedFlags entry means the load has not finished.
     */
    private HashMap<String, com.facebook.drawee.controller.AbstractDraweeController> controllers = new HashMap<>();
    /**
     * Set to true when a full image finishes; a failure leaves no entry.
     */
    private HashMap<String, Boolean> loadedFlags = new HashMap<>();
    /**
     * Visible images waiting for their full picture; Gson's LinkedTreeMap iterates in insertion
     * order, so the head is the oldest entry.
     */
    private LinkedTreeMap<String, LargeDraweeView> pendingViews = new LinkedTreeMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last posted step of the sequential chain, kept so a new chain can remove it from the queue.
     */
    private Runnable pendingRunnable;
    /**
     * Images finished in the current chain; reset by startImageLoading.
     */
    private int loadedCount;


    public PostContentView(Context context) {
        super(context);
    }

    public PostContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 加上View
     */
    public void addContent(final PostDetailActivity postDetailActivity, final PostDetailBaseItemEntity fillEntity, RichTextUtils.LinkCallback callback) {
        // When hosted directly by PostDetailActivity, registers itself to receive that activity's
        // secondary position changes through onPositionChanged.
        if (getContext() != null && getContext() instanceof PostDetailActivity) {
            ((PostDetailActivity) getContext()).setSecondaryPositionListener(this);
        }
        // The lastLoad* lists collect only images that have a first_pic_url and later become the
        // fields for deferred loading; the local imageViews and imageUrls collect every image with
        // the URL to load first, and they hide the fields of the same name.
        ArrayList<LargeDraweeView> lastLoadImageViews = new ArrayList<>();
        ArrayList<String> lastLoadImageUrls = new ArrayList<>();
        ArrayList<LargeDraweeView> imageViews = new ArrayList<>();
        ArrayList<String> imageUrls = new ArrayList<>();
        HashMap<String, String> firstPicUrls = new HashMap<>();
        ArrayList<MultiContentItem> multiContentItems = TextFormatUtils.splitContentItems(fillEntity.showContent, true);
        int imageCount = filterImgItems(multiContentItems).size();
        // Filled in image order by the loop below and read by the click handlers to open the
        // gallery.
        final String[] srcPics = new String[imageCount];

        // Together with a root item and at least two images, this selects numbered image views.
        boolean isTiyan = postDetailActivity.getRootEntity() != null && postDetailActivity.getClassType() == PostDetailEntity.POST_TYPE_VOTE;
        int allItemSize = multiContentItems.size();
        String firstPicUrl;
        // Tells the view factories whether the previous item was an image or sticker (true) or
        // text (false), which chooses the top gap.
        boolean hasPreImgItem = false;
        int imgPosition = 0;
        PostDetailBaseItemEntity.NewPicUrlsEntity viewTag = null;
        // Ensures postIconUrls are inlined only into the first text item of a root post.
        boolean hasSetAtText = false;
        for (int itemPosition = 0; itemPosition < allItemSize; itemPosition++) {
            MultiContentItem contentItem = multiContentItems.get(itemPosition);
            if (contentItem instanceof ImgContentItem) {
                viewTag = ((ImgContentItem) contentItem).newPicUrlsEntity;
                LargeDraweeView itemView;
                if (isTiyan && fillEntity.isRoot() && imageCount >= 2) {
                    FrameLayout frameLayout = createNumberedImage(postDetailActivity, imgPosition, viewTag.width, viewTag.height, itemPosition, hasPreImgItem);
                    // Relies on createNumberedImage adding the image as child 0, before the number
                    // label.
                    itemView = (LargeDraweeView) frameLayout.getChildAt(0);
                    addView(frameLayout);
                } else if (fillEntity.isRoot()) {
                    itemView = createLargeImage(postDetailActivity, imgPosition, viewTag.width, viewTag.height, itemPosition, hasPreImgItem);
                    addView(itemView);
                } else {
                    itemView = createLargeImageWithCorners(postDetailActivity, imgPosition, viewTag.width, viewTag.height, itemPosition, hasPreImgItem);
                    addView(itemView);
                }
                final PostDetailBaseItemEntity.NewPicUrlsEntity finalViewTag = viewTag;

                // Read only when clicked, after the loop has filled every slot, so even the first
                // image's handler sees all pictures.
                final String[] finalSrcPics = srcPics;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String linkUrl = finalViewTag.linkUrl;
                        if (TextUtils.isEmpty(linkUrl)) {
                            // The tag is the imgPosition set by the factory: the third image has
                            // tag 2 and opens the gallery at srcPics[2].
                            int p = (Integer) v.getTag();
                            postDetailActivity.pictureOpened = true;
                            postDetailActivity.openGallery(finalSrcPics, p);
                        } else {
                            // Links on the site's own host go to the in-app web view;
                            // anything else goes to an external ACTION_VIEW intent, and a failure
                            // to start it only shows a toast.
                            if (UrlSigner.isJcnHost(linkUrl)) {
                                MineNavigator.getInstance().openWebViewWithType(v.getContext(), 9, "", linkUrl);
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                    intent.putExtra("request_from", "post");
                                    ((Activity) v.getContext()).startActivity(intent);
                                } catch (Exception e) {
                                    ToastUtils.showToast(v.getContext(), v.getContext().getString(R.string.common_alert_parse));
                                }
                            }
                            // Recorded for every link click, whichever branch opened it.
                            StatsRecorder.recordLinkClick(postDetailActivity, 3, linkUrl, String.valueOf(postDetailActivity.getPostType()), String.valueOf(postDetailActivity.getGroupId()));
                        }
                    }
                });

                firstPicUrl = "";
                // A null picInfos or one shorter than the image count throws here; the exception
                // is printed, firstPicUrl stays empty, and the image loads its full URL directly.
                try {
                    firstPicUrl = fillEntity.picInfos.get(imgPosition).first_pic_url;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                itemView.setBackgroundResource(R.drawable.ic_imgload_default);
                // With a first picture, the view loads that low-res URL now and its full pic_url
                // goes to the deferred lists; PicSizeHint serves as the progress image, built from
                // the declared size.
                if (!TextUtils.isEmpty(firstPicUrl)) {
                    com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = itemView.getHierarchy();
                    hierarchy.setProgressBarImage(new PicSizeHint(viewTag.width, viewTag.height));
                    itemView.setHierarchy(hierarchy);
                    lastLoadImageViews.add(itemView);
                    lastLoadImageUrls.add(viewTag.pic_url);
                    imageViews.add(itemView);
                    imageUrls.add(firstPicUrl);
                } else {
                    imageViews.add(itemView);
                    imageUrls.add(viewTag.pic_url);
                }
                // Stored even when empty, so loadNextPendingImage can tell whether to add a
                // low-res request.
                firstPicUrls.put(viewTag.pic_url, firstPicUrl);

                srcPics[imgPosition] = viewTag.pic_url;
                imgPosition++;
                hasPreImgItem = true;
            } else if (contentItem instanceof StickerContentItem) {//表情贴子
                StickerContentItem stickerContentItem = (StickerContentItem) contentItem;
                // A sticker takes the current imgPosition as its tag without advancing it, so it
                // gets no gallery slot; a null sticker, from a null context, is skipped.
                SimpleDraweeView sticker = createStickerView(postDetailActivity, imgPosition, itemPosition, hasPreImgItem);
                if (sticker != null) {
                    ImageLoader.loadImageWithController(sticker, stickerContentItem != null ? stickerContentItem.getAssetPath() : null);
                    addView(sticker);
                    hasPreImgItem = true;
                }
            } else {
                // If building one text item fails, the exception is printed, that item is left out
                // and the loop goes on.
                try {
                    AtUserTextView textView = createAtTextView(postDetailActivity, itemPosition, hasPreImgItem);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(contentItem.value);
                    RichTextUtils.replaceLinks(postDetailActivity, ssb, callback);
                    if (fillEntity.isRoot() && !hasSetAtText) {
                        if (fillEntity.postIconUrls != null && fillEntity.postIconUrls.size() > 0) {
                            textView.setSpannableWithImages(ssb, fillEntity.postIconUrls);
                        } else {
                            textView.setText(ssb);
                        }
                        hasSetAtText = true;
                    } else {
                        textView.setText(ssb);
                    }
                    // LinkMovement makes the spans added by replaceLinks respond to taps.
                    textView.setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
                    textView.setLongClickable(false);
                    addView(textView);
                    hasPreImgItem = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // With no images, the deferral state from an earlier call is kept and nothing is
        // scheduled.
        if (imageViews.size() == 0) return;
        if (this.imageViews == null) {
            this.imageViews = new ArrayList<>();
        }
        if (this.imageUrls == null) {
            this.imageUrls = new ArrayList<>();
        }
        if (this.firstPicUrls == null) {
            this.firstPicUrls = new HashMap<>();
        }
        if (this.controllers == null) {
            this.controllers = new HashMap<>();
        }
        if (this.loadedFlags == null) {
            this.loadedFlags = new HashMap<>();
        }
        if (this.pendingViews == null) {
            this.pendingViews = new LinkedTreeMap<>();
        }
        // State from an earlier call is replaced, not merged, so only this content's images take
        // part in visibility loading.
        this.imageViews.clear();
        this.imageUrls.clear();
        this.firstPicUrls.clear();
        this.controllers.clear();
        this.loadedFlags.clear();
        this.pendingViews.clear();
        this.imageViews.addAll(lastLoadImageViews);
        this.imageUrls.addAll(lastLoadImageUrls);
        this.firstPicUrls.putAll(firstPicUrls);
        // A handler on the calling thread's looper runs the first visibility pass 300 ms later,
        // after the views above have been added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PostContentView.this.updateVisibleImages();
            }
        }, 300);


        // Compares the local list, which has one entry per image, with the count from
        // filterImgItems.
        if (imageViews.size() > imageCount) {
            return;
        }
        startImageLoading(imageViews, imageUrls);
    }

    /**
     * 加上View
     */
    public void addTextContent(Context context, String content, RichTextUtils.LinkCallback callback) {
        // Simpler variant: each image loads its pic_url at once through loadUrl, with no low-res
        // stage, visibility tracking or click handler, and stickers always get tag 0.
        ArrayList<MultiContentItem> multiContentItems = TextFormatUtils.splitContentItems(content, true);
        int allItemSize = multiContentItems.size();
        String imgUrl;
        boolean hasPreImgItem = false;
        int imgPosition = 0;
        for (int itemPosition = 0; itemPosition < allItemSize; itemPosition++) {
            MultiContentItem contentItem = multiContentItems.get(itemPosition);
            if (contentItem instanceof ImgContentItem) {

                PostDetailBaseItemEntity.NewPicUrlsEntity viewTag = ((ImgContentItem) contentItem).newPicUrlsEntity;
                imgUrl = ((ImgContentItem) contentItem).newPicUrlsEntity.pic_url;
                LargeDraweeView itemView = createLargeImage(context, imgPosition, viewTag.width, viewTag.height, itemPosition, hasPreImgItem);
                addView(itemView);
                itemView.loadUrl(imgUrl);
                imgPosition++;
                hasPreImgItem = true;
            } else if (contentItem instanceof StickerContentItem) {//表情贴子
                StickerContentItem stickerContentItem = (StickerContentItem) contentItem;
                SimpleDraweeView sticker = createStickerView(context, 0, itemPosition, hasPreImgItem);
                ImageLoader.loadImageWithController(sticker, stickerContentItem.getAssetPath());
                addView(sticker);
            } else {
                try {
                    AtUserTextView textView = createAtTextView(context, itemPosition, hasPreImgItem);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(contentItem.value);
                    RichTextUtils.replaceLinks(context, ssb, callback);
                    textView.setText(ssb);
                    textView.setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
                    textView.setLongClickable(false);
                    addView(textView);
                    hasPreImgItem = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startImageLoading(final ArrayList<LargeDraweeView> views, ArrayList<String> urls) {
        // Removes the step of an earlier chain that is still waiting in the handler queue.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (views.size() == 0) return;
        loadedCount = 0;
        scheduleImageLoad(views, urls, 0, views.size());
    }

    /**
     * Each step is posted rather than called directly, so the chain moves forward in later
     * main-thread turns instead of growing the call stack.
     */
    private void scheduleImageLoad(final List<LargeDraweeView> views, final ArrayList<String> urls, final int index, final int end) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                PostContentView.this.loadImageAt(views, urls, index, end);
            }
        };
        handler.post(pendingRunnable);
    }

    private void loadImageAt(final List<LargeDraweeView> views, final ArrayList<String> urls, final int index, final int end) {
        // Stops after the last index, or once loadedCount exceeds end.
        if (index >= end || loadedCount > end) return;//终结递归
        final ViewGroup.LayoutParams params = views.get(index).getLayoutParams();
        // WRAP_CONTENT and MATCH_PARENT are negative, so any view without a positive fixed size is
        // skipped; the resized load needs both dimensions.
        if (params == null || params.height <= 0 || params.width <= 0) {
            scheduleImageLoad(views, urls, index + 1, end);
            return;
        }
        String fullUrl = urls.get(index);
        // A deferred view is found in the field lists to get its full pic_url; for other views
        // fullUrl stays the URL about to be loaded.
        int deferredIndex = imageViews.indexOf(views.get(index));
        if (deferredIndex >= 0 && deferredIndex < imageUrls.size()) {
            fullUrl = imageUrls.get(deferredIndex);
        }
        // If the visibility pass has already loaded this view's full picture, the low-res load is
        // skipped so it does not replace the full picture.
        if (firstPicUrls.containsKey(fullUrl) && !TextUtils.isEmpty(firstPicUrls.get(fullUrl))) {
            if (loadedFlags.containsKey(fullUrl) && loadedFlags.get(fullUrl)) {
                scheduleImageLoad(views, urls, index + 1, end);
                return;
            }
        }
        // The next step is scheduled only from onFinalImageSet or onFailure, so this chain loads
        // one image at a time.
        ImageLoader.bindResizedController(urls.get(index), (DraweeView) views.get(index), true, new com.facebook.drawee.controller.BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                loadedCount++;
                ViewGroup.LayoutParams params = views.get(index).getLayoutParams();
                if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    com.facebook.imagepipeline.image.ImageInfo w = (com.facebook.imagepipeline.image.ImageInfo) imageInfo;
                    // Derives a WRAP_CONTENT height from the aspect ratio: width 1080 and an
                    // 800x600 image give 1080*600/800 = 810.
                    int realHeight = params.width * w.getHeight() / w.getWidth();
                    params.height = realHeight;
                    setLayoutParams(params);
                }
                scheduleImageLoad(views, urls, index + 1, end);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                scheduleImageLoad(views, urls, index + 1, end);
            }
        }, params.width, params.height);
    }

    /**
     * 过滤出imgItems
     */
    public ArrayList<ImgContentItem> filterImgItems(ArrayList<MultiContentItem> allItems) {
        // Keeps image items in their original order; addContent uses only the size.
        ArrayList<ImgContentItem> imgItems = new ArrayList<>();
        int size = allItems.size();
        for (int i = 0; i < size; i++) {
            MultiContentItem item = allItems.get(i);
            if (item instanceof ImgContentItem) {
                imgItems.add((ImgContentItem) item);
            }
        }
        return imgItems;
    }


    /**
     * Top gaps depend on the previous item: image after image 20dp, text after text 17dp, image
     * after text 20dp, text after image 25dp; the first item, at itemPosition 0, gets none.
     */
    private int getItemImgSpace() {
        return ScreenUtils.dpToPx(20.0f);
    }

    private int getItemTextSpace() {
        return ScreenUtils.dpToPx(17.0f);
    }

    private int getItemTextImgSpace() {
        return ScreenUtils.dpToPx(20.0f);
    }

    private int getItemImgTextSpace() {
        return ScreenUtils.dpToPx(25.0f);
    }


    /**
     * Full-width text with 1.4x line spacing; tapping an @-mention opens that user's center with
     * the source "post_content_at".
     */
    private AtUserTextView createAtTextView(Context context, int itemPosition, boolean hasPreImgItem) {
        AtUserTextView textView = new AtUserTextView(context);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (itemPosition > 0) {
            if (hasPreImgItem) {
                contentParams.setMargins(0, getItemImgTextSpace(), 0, 0);
            } else {
                contentParams.setMargins(0, getItemTextSpace(), 0, 0);
            }
        }
        textView.setLayoutParams(contentParams);
        textView.setLineSpacing(0, 1.4f);
        textView.setTextColor(ActivityUtils.getColor(context, R.color.common_font_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.detail_content_textsize));
        textView.setOnAtClickListener(new AtClickHelper.OnAtClickListener() {
            @Override
            public void onUserClick(long uid) {
                MyInfoCenterActivity.openUserCenter(uid + "", "post_content_at", PostContentView.this.getContext());
            }
        });
        return textView;
    }

    private LargeDraweeView createLargeImage(Context context, int imgPosition, String width, String height, int itemPosition, boolean hasPreImgItem) {
        // The width and height strings are parsed as pixel sizes; a non-numeric value throws
        // NumberFormatException, which addContent does not catch.
        LayoutParams itemParams = new LayoutParams(Integer.parseInt(width), Integer.parseInt(height));
        LargeDraweeView itemView = new LargeDraweeView(context, itemParams, 15);
        itemParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (itemPosition > 0) {
            if (hasPreImgItem) {
                itemParams.setMargins(0, getItemImgSpace(), 0, 0);
            } else {
                itemParams.setMargins(0, getItemTextImgSpace(), 0, 0);
            }
        }
        itemView.setLayoutParams(itemParams);
        // The tag is the image index that the click handler uses as the gallery position.
        itemView.setTag(imgPosition);
        return itemView;
    }

    private LargeDraweeView createLargeImageWithCorners(Context context, int imgPosition, String width, String height, int itemPosition, boolean hasPreImgItem) {
        LayoutParams itemParams = new LayoutParams(Integer.parseInt(width), Integer.parseInt(height));
        // Same layout rules as createLargeImage; only the LargeDraweeView constructor arguments
        // differ.
        LargeDraweeView itemView = new LargeDraweeView(context, itemParams, 58, 10);
        itemParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (itemPosition > 0) {
            if (hasPreImgItem) {
                itemParams.setMargins(0, getItemImgSpace(), 0, 0);
            } else {
                itemParams.setMargins(0, getItemTextImgSpace(), 0, 0);
            }
        }
        itemView.setLayoutParams(itemParams);
        itemView.setTag(imgPosition);
        return itemView;
    }

    private SimpleDraweeView createStickerView(Context context, int imgPosition, int itemPosition, boolean hasPreImgItem) {
        // Returns null for a null context; otherwise a left-aligned 75dp square with a plain
        // hierarchy.
        if (context == null) return null;
        int stickerSize = ActivityUtils.dipToPx(context, 75.0f);
        LayoutParams itemParams = new LayoutParams(stickerSize, stickerSize);
        itemParams.gravity = Gravity.LEFT;
        SimpleDraweeView sticker = new SimpleDraweeView(context);
        sticker.setHierarchy(ImageLoader.buildPlainHierarchy(context));
        sticker.setLayoutParams(itemParams);
        if (itemPosition > 0) {
            if (hasPreImgItem) {
                itemParams.setMargins(0, getItemImgSpace(), 0, 0);
            } else {
                itemParams.setMargins(0, getItemTextImgSpace(), 0, 0);
            }
        }
        sticker.setLayoutParams(itemParams);
        sticker.setTag(imgPosition);
        return sticker;
    }

    private FrameLayout createNumberedImage(Context context, int imgPosition, String width, String height, int itemPosition, boolean hasPreImgItem) {
        FrameLayout tiyanImg = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        tiyanImg.setLayoutParams(layoutParams);
        // The gap is applied as padding on the wrapper, because the wrapper, not the image, sits
        // in this layout.
        if (itemPosition > 0) {
            if (hasPreImgItem) {
                tiyanImg.setPadding(0, getItemImgSpace(), 0, 0);
            } else {
                tiyanImg.setPadding(0, getItemTextImgSpace(), 0, 0);
            }
        }
        //image
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(Integer.parseInt(width), Integer.parseInt(height));
        LargeDraweeView itemView = new LargeDraweeView(context, itemParams, 15);
        itemView.setTag(imgPosition);
        //numberView
        TextView numberView = new TextView(context);
        FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        numberParams.setMargins(0, ActivityUtils.dipToPx(context, 10.0f), 0, 0);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        numberView.setLayoutParams(numberParams);
        numberView.setPadding(0, 0, ActivityUtils.dipToPx(context, 2.0f), 0);
        numberView.setBackgroundResource(R.drawable.ltj_toupiaolb_bg);
        numberView.setTextColor(ActivityUtils.getColor(context, R.color.common_font_color));
        // Labels start at 1: imgPosition 0 shows "1".
        numberView.setText((imgPosition + 1) + "");
        numberView.setGravity(Gravity.CENTER);
        tiyanImg.addView(itemView);
        tiyanImg.addView(numberView);
        return tiyanImg;
    }

    @Override
    public void onPositionChanged(int index) {
        // Only position 0 starts a visibility pass.
        if (index == 0) {
            updateVisibleImages();
        }
    }


    private void updateVisibleImages() {
        if (imageViews == null || imageViews.size() == 0) {
            return;
        }
        // Collects visible images that have no controller yet, in screen order, to append to the
        // queue.
        LinkedTreeMap<String, LargeDraweeView> visibleUrls = new LinkedTreeMap<>();

        for (int i = 0, size = imageViews.size(); i < size; i++) {
            LargeDraweeView view = imageViews.get(i);
            String imgUrl = imageUrls.get(i);
            // getGlobalVisibleRect returns true when any part of the view is on screen.
            if (view.getGlobalVisibleRect(new Rect())) {//可见
                Logger.log("contentChild", "partVisible = " + i);
                // 播放动画
                if (controllers.containsKey(imgUrl)) {
                    setAnimationPlaying(controllers.get(imgUrl), false);
                }
                // A loaded visible image gets its controller attached again; one with a controller
                // but not loaded is still loading and is left alone; one without a controller is
                // queued.
                if (controllers.containsKey(imgUrl)) {
                    if (loadedFlags.containsKey(imgUrl) && loadedFlags.get(imgUrl)) {
                        controllers.get(imgUrl).onAttach();
                    }
                } else {
                    // Removing it before the later putAll moves the entry behind those already
                    // queued.
                    pendingViews.remove(imgUrl);
                    visibleUrls.put(imgUrl, view);
                }
            } else {// 不可见
                // 停止动画
                if (controllers.containsKey(imgUrl)) {
                    setAnimationPlaying(controllers.get(imgUrl), true);
                }
                // An off-screen image that has not finished loses its controller and leaves the
                // queue; loaded images keep their controller so they can be attached again.
                if (!loadedFlags.containsKey(imgUrl) || (loadedFlags.containsKey(imgUrl) && !loadedFlags.get(imgUrl))) {
                    if (controllers.containsKey(imgUrl)) {
                        controllers.get(imgUrl).onDetach();
                        controllers.remove(imgUrl);
                    }
                    pendingViews.remove(imgUrl);
                }
            }
        }
        // Only an empty queue starts a new load; otherwise the new entries are appended for
        // loadNextPendingImage, which continues from its listeners.
        if (pendingViews.size() == 0) {
            pendingViews.putAll(visibleUrls);
            loadNextPendingImage();
        } else {
            pendingViews.putAll(visibleUrls);
        }
    }


    /**
     * shouldStop true stops the animation; false starts it unless it is running; a null controller
     * or one without an animatable is ignored.
     */
    private void setAnimationPlaying(com.facebook.drawee.interfaces.DraweeController c, boolean shouldStop) {
        if (c != null && c.getAnimatable() != null) {
            if (shouldStop) {
                c.getAnimatable().stop();
            } else {
                if (c.getAnimatable().isRunning()) {
                    return;
                }
                c.getAnimatable().start();
            }
        }

    }

    private void loadNextPendingImage() {
        // The head entry stays queued until its listener removes it, and the listener then loads
        // the next one, so one full-resolution request runs at a time.
        Iterator<Map.Entry<String, LargeDraweeView>> iterator = pendingViews.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, LargeDraweeView> map = iterator.next();
            final LargeDraweeView view = map.getValue();
            final String key = map.getKey();
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // An entry without a positive size is dropped and the next one is tried at once.
            if (params == null || params.height <= 0 || params.width <= 0) {//尺寸为空
                pendingViews.remove(key);
                loadNextPendingImage();
                return;
            }

            com.facebook.imagepipeline.request.ImageRequest back = com.facebook.imagepipeline.request.ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(key))
                    .build();
            // Reuses the view's current controller and plays animated images automatically once
            // they load.
            PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setOldController(view.getController())
                    .setAutoPlayAnimations(true)
                    .setImageRequest(back);
            builder.setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    // The flag makes later visibility passes attach the controller again instead
                    // of reloading, and makes loadImageAt skip the low-res load.
                    loadedFlags.put(key, true);
                    pendingViews.remove(key);
                    loadNextPendingImage();
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // No flag is set and the controller stays, so the image is queued again only
                    // after going off-screen clears that controller.
                    super.onFailure(id, throwable);
                    pendingViews.remove(key);
                    loadNextPendingImage();
                }
            });
            String lowResUrl = firstPicUrls.get(key);
            if (!TextUtils.isEmpty(lowResUrl)) {
                // Shows the first picture until the full one arrives.
                builder.setLowResImageRequest(com.facebook.imagepipeline.request.ImageRequest.fromUri(firstPicUrls.get(key)));
            }
            final com.facebook.drawee.controller.AbstractDraweeController controller = builder.build();
            view.setController(controller);
            // Stored under the full URL so updateVisibleImages can find it; its presence before
            // completion marks the load as in progress.
            controllers.put(key, controller);
        }
    }
}
