/*
 * Shows a post's replies as list rows, each with a caption, text, an optional reply link and a
 * column of pictures. Rows are set up in two steps: initItemView or prepareRecycledView stores the
 * row's holder in the shared holder field, and bindItem then fills that holder. Picture loading
 * takes two paths. bindItem starts a chain that requests each picture in turn, using the
 * first-frame URL when one is given. A check about 300 ms later, and again when the detail screen
 * reports position 0, queues visible pictures without a controller for a full load, one at a time.
 * Both paths share state keyed by URL, and that state is reset on every bind.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.view.post.AtUserTextView;
import cn.j.guang.ui.view.post.PicSizeHint;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailReplyEntity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.TextFormatUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PostReplyAdapter extends BaseListAdapter<PostDetailReplyEntity> implements PostDetailAdapter.OnPositionChangedListener{
    /**
     * Reply link is shown only when this flag is true and a user is logged in; see
     * updateReplyVisibility.
     */
    private boolean showReply =false;
    /**
     * Holder of the row being bound. Each bind overwrites it, so it is valid only between
     * initItemView or prepareRecycledView and the bindItem call that follows.
     */
    private ReplyViewHolder holder;
    /**
     * picViews and picUrls are parallel lists: index i of one matches index i of the other. They
     * describe only the pictures of the most recently bound row, because showPictures clears them
     * each time.
     */
    private ArrayList<SimpleDraweeView> picViews = new ArrayList<SimpleDraweeView>();
    private ArrayList<String> picUrls = new ArrayList<String>();
    /**
     * Maps a full picture URL to its first-frame URL. The value is empty or null when the picture
     * has no first frame.
     */
    private HashMap<String, String> picUrlMap = new HashMap<String, String>();
    /**
     * controllerMap, loadedMap and pendingPicViews are keyed by full URL, so pictures that share a
     * URL also share one controller, one loaded flag and one queue slot.
     */
    private HashMap<String, com.facebook.drawee.controller.AbstractDraweeController> controllerMap = new HashMap<String, com.facebook.drawee.controller.AbstractDraweeController>();
    private HashMap<String, Boolean> loadedMap = new HashMap<String, Boolean>();
    /**
     * Queue of views waiting for a full-size load. loadNextPending always takes the first entry
     * and removes it only when that load finishes or fails, so a non-empty queue means a load is
     * already running.
     */
    private LinkedTreeMap<String, SimpleDraweeView> pendingPicViews = new LinkedTreeMap<String, SimpleDraweeView>();

    public PostReplyAdapter(Context context, List<PostDetailReplyEntity> datas, boolean showReply) {
        super(context, datas);
        this.showReply=showReply;
    }

    @Override
    protected void initItemView(View v, int position) {
        // Cached in the view's tag so that prepareRecycledView can recover it when the row is
        // reused.
        holder = new ReplyViewHolder();
        holder.tipView = (TextView) v.findViewById(R.id.refeedback_item_tip);
        holder.contentView = (AtUserTextView) v.findViewById(R.id.refeedback_item_content);
        holder.dynamicLayout = (LinearLayout) v.findViewById(R.id.refeedback_item_dynamic_layout);
        holder.itemLayout = (LinearLayout) v.findViewById(R.id.refeedback_item_layout);
        holder.removeView = (TextView) v.findViewById(R.id.refeedback_item_txt_remove);
        v.setTag(holder);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.item_groupdetail_refeedback, null);
    }

    @Override
    protected void prepareRecycledView(View view) {
        holder = (ReplyViewHolder) view.getTag();
    }

    private OnReplyActionListener itemListener;

    public void setItemListener(OnReplyActionListener listener) {
        this.itemListener = listener;
    }

    @Override
    protected void bindItem(final PostDetailReplyEntity reply, final int position, int numItemsPerRow) {
        String time = reply.getDealTimeInfo();
        int level = reply.level;
        String name = reply.user.nickName;
        // Caption built from the reply's time text, its floor level and the author's nickname.
        holder.tipView.setText("楼主于" + time + "引用(" + level + "楼)" + name + "回复");

        int bgId;
        // Rows alternate backgrounds by position: for example, row 0 gets common_bg_color and row
        // 1 is transparent.
        if (position % 2 == 0) {
            bgId = R.color.common_bg_color;
        } else {
            bgId = android.R.color.transparent;
        }
        holder.itemLayout.setBackgroundDrawable(new ColorDrawable(ActivityUtils.getColor(getContext(), bgId)));

        holder.contentView.setHighLight(false);
        holder.contentView.setText(TextFormatUtils.cleanContent(reply.showContent));
        holder.removeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 回复
        holder.removeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener == null) {
                    return;
                }
                itemListener.onReplyClick(reply, position);
            }
        });

        // 显示图片
        showPictures(reply.picInfos);
        // 设置按钮是否可见
        updateReplyVisibility(holder.removeView);

        // Registered again on every bind so the detail screen's position changes reach
        // checkVisiblePictures.
        if (getContext() != null) {
            if (getContext() instanceof PostDetailActivity) {
                ((PostDetailActivity) getContext()).setPrimaryPositionListener(this);
            }
        }
    }

    public interface OnReplyActionListener {
        void onReplyClick(PostDetailReplyEntity reply, int postion);

        void onPictureClick(String[] picInfos, int index, PostDetailBaseItemEntity.NewPicUrlsEntity bean);
    }

    public static class ReplyViewHolder {
        TextView tipView;
        AtUserTextView contentView;
        LinearLayout dynamicLayout;
        LinearLayout itemLayout;
        TextView removeView;
    }

    /**
     * Rebuilds the picture column of the current holder. An empty or null list hides the column.
     * Otherwise the shared URL state is replaced with this row's pictures, the visibility check is
     * scheduled, and the sequential preview load starts.
     */
    private void showPictures(final ArrayList<PostDetailBaseItemEntity.NewPicUrlsEntity> picInfos) {
        if (picInfos != null && picInfos.size() > 0) {
            ArrayList<SimpleDraweeView> curPicViews = new ArrayList<SimpleDraweeView>();
            ArrayList<String> curPicUrls = new ArrayList<String>();
            ArrayList<SimpleDraweeView> loadPicViews = new ArrayList<SimpleDraweeView>();
            ArrayList<String> loadPicUrls = new ArrayList<String>();
            HashMap<String, String> curPicUrlMap = new HashMap<String, String>();
            // Full URLs in display order, handed to onPictureClick together with the clicked
            // view's index.
            final String[] picIdArray = new String[picInfos.size()];

            LinearLayout dynamicLayout = holder.dynamicLayout;
            dynamicLayout.setVisibility(View.VISIBLE);
            dynamicLayout.removeAllViews();
            for (int j = 0; j < picInfos.size(); j++) {
                final PostDetailBaseItemEntity.NewPicUrlsEntity bean = picInfos.get(j);
                SimpleDraweeView draweeView = createPicView(j, bean);
                dynamicLayout.addView(draweeView);
                picIdArray[j] = bean.pic_url;
                draweeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemListener == null) {
                            return;
                        }
                        // The index comes from the tag that createPicView set, so it matches this
                        // picture's slot in picIdArray.
                        int position = (Integer) v.getTag();
                        itemListener.onPictureClick(picIdArray, position, bean);
                    }
                });

                draweeView.setBackgroundResource(R.drawable.ic_imgload_default);
                curPicViews.add(draweeView);
                curPicUrls.add(bean.pic_url);

                String firstPicUrl = "";
                try {
                    firstPicUrl = bean.first_pic_url;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When a first frame exists, the view gets a PicSizeHint progress image, and its
                // first-frame URL goes into the preview load list. In that case the view and its
                // full URL are added to curPicViews and curPicUrls a second time, while still
                // keeping the two lists index-aligned.
                if (!TextUtils.isEmpty(firstPicUrl)) {
                    com.facebook.drawee.generic.GenericDraweeHierarchy draweeHierarchy = draweeView.getHierarchy();
                    draweeHierarchy.setProgressBarImage(new PicSizeHint(bean.width, bean.height));
                    draweeView.setHierarchy(draweeHierarchy);

                    curPicViews.add(draweeView);
                    curPicUrls.add(bean.pic_url);

                    loadPicViews.add(draweeView);
                    loadPicUrls.add(firstPicUrl);
                } else {
                    loadPicViews.add(draweeView);
                    loadPicUrls.add(bean.pic_url);
                }
                // Records the first-frame URL for this picture, which is empty or null when there
                // is none. loadPictureAt and loadNextPending read this to decide about skipping
                // and low-res requests.
                curPicUrlMap.put(bean.pic_url, firstPicUrl);
            }

            if (curPicViews.size() == 0) {
                return;
            }
            if (picViews == null) {
                picViews = new ArrayList<SimpleDraweeView>();
            }
            if (picUrls == null) {
                picUrls = new ArrayList<String>();
            }
            if (picUrlMap == null) {
                picUrlMap = new HashMap<String, String>();
            }
            if (controllerMap == null) {
                controllerMap = new HashMap<String, com.facebook.drawee.controller.AbstractDraweeController>();
            }
            if (loadedMap == null) {
                loadedMap = new HashMap<String, Boolean>();
            }
            if (pendingPicViews == null) {
                pendingPicViews = new LinkedTreeMap<String, SimpleDraweeView>();
            }
            // Shared state is cleared before the new lists are copied in. Any controllers or
            // loaded flags kept from an earlier row are dropped here.
            picViews.clear();
            picUrls.clear();
            picUrlMap.clear();
            controllerMap.clear();
            loadedMap.clear();
            pendingPicViews.clear();

            picViews.addAll(curPicViews);
            picUrls.addAll(curPicUrls);
            picUrlMap.putAll(curPicUrlMap);

            // The delay gives the new views time to be laid out, since getGlobalVisibleRect needs
            // placed views to give a useful answer. The Handler posts to the looper of the thread
            // calling bindItem.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVisiblePictures();
                }
            }, 300);

            // 按照顺序加载图片
            loadPictures(loadPicViews, loadPicUrls);
        } else {
            holder.dynamicLayout.setVisibility(View.GONE);
            holder.dynamicLayout.removeAllViews();
        }
    }

    /**
     * Starts at index 0. Each later index is requested only from the previous one's callback, so
     * at most one request of this chain runs at a time.
     */
    private void loadPictures(ArrayList<SimpleDraweeView> views, ArrayList<String> urls) {
        if (views.size() == 0) {
            return;
        }
        int picCount = views.size();
        loadPictureAt(views, urls, 0, picCount);
    }

    /**
     * Loads views[index] from urls[index] at the view's fixed size, then moves on to index + 1
     * whether the load succeeds or fails. The chain stops after index count - 1.
     */
    private void loadPictureAt(List<SimpleDraweeView> views, ArrayList<String> urls, final int index, final int count) {
        ViewGroup.LayoutParams params = views.get(index).getLayoutParams();
        // A view without a positive fixed size is skipped. This includes views whose height is
        // WRAP_CONTENT, which equals -2.
        if (params == null || params.height <= 0 || params.width <= 0) {
            if (index < count - 1) {
                loadPictureAt(views, urls, index + 1, count);
            }
            return;
        }

        int picPos = picViews.indexOf(views.get(index));
        String fullUrl = picPos >= 0 ? picUrls.get(picPos) : urls.get(index);
        // A picture is skipped only if it has a first frame and loadedMap already marks its full
        // image as loaded, so a finished full load is not covered by its preview.
        if (picUrlMap.containsKey(fullUrl) && !TextUtils.isEmpty(picUrlMap.get(fullUrl))) {
            if (loadedMap.containsKey(fullUrl)) {
                boolean loaded = loadedMap.get(fullUrl);
                if (loaded) {
                    if (index < count - 1) {
                        loadPictureAt(views, urls, index + 1, count);
                    }
                    return;
                }
            }
        }

        ImageLoader.bindResizedController(urls.get(index), views.get(index), true, new com.facebook.drawee.controller.BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                // When the height is WRAP_CONTENT, it is derived from the image's aspect ratio at
                // the fixed width. For example, width 960 with a 400×300 image gives 300 × 960 /
                // 400 = 720.
                ViewGroup.LayoutParams params = views.get(index).getLayoutParams();
                if (params != null && params.height == LinearLayout.LayoutParams.WRAP_CONTENT) {
                    com.facebook.imagepipeline.image.ImageInfo info = (com.facebook.imagepipeline.image.ImageInfo) imageInfo;
                    int h = info.getHeight() * params.width / info.getWidth();
                    params.height = h;
                    views.get(index).setLayoutParams(params);
                }

                if (index < count - 1) {
                    loadPictureAt(views, urls, index + 1, count);
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);

                if (index < count - 1) {
                    loadPictureAt(views, urls, index + 1, count);
                }
            }
        }, params.width, params.height);
    }

    /**
     * Builds one picture view with a width 40 dp smaller than the screen and a height that keeps
     * the picture's aspect ratio. The index is stored as the view's tag. bean.width and
     * bean.height must parse as integers, and width must not be 0, or parsing or dividing throws.
     */
    private SimpleDraweeView createPicView(int index, PostDetailBaseItemEntity.NewPicUrlsEntity bean) {
        SimpleDraweeView draweeView = new SimpleDraweeView(getContext());

        com.facebook.drawee.generic.GenericDraweeHierarchy draweeHierarchy = ImageLoader.buildPlainHierarchy(getContext());
        draweeView.setHierarchy(draweeHierarchy);

        int w = Integer.parseInt(bean.width);
        int h = Integer.parseInt(bean.height);
        int layoutW = DensityUtils.toInt(DailyNew.displayMetrics.widthPixels - DailyNew.density * 40);
        // Integer math: with a 1080 px screen at density 3, layoutW is 1080 - 120 = 960, and a
        // 600×400 picture gets 400 × 960 / 600 = 640.
        int layoutH = DensityUtils.toInt(h * layoutW / w);
        LinearLayout.LayoutParams layoutParams;
        // A height that rounds to 0 falls back to WRAP_CONTENT. Both loaders skip such a view
        // because its height is not positive.
        if (layoutH == 0) {
            layoutParams = new LinearLayout.LayoutParams(layoutW, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(layoutW, layoutH);
        }
        // Margins here are raw pixels, not dp.
        layoutParams.setMargins(0, 20, 0, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        draweeView.setLayoutParams(layoutParams);
        draweeView.setTag(index);
        return draweeView;
    }

    private void updateReplyVisibility(final TextView removeView) {
        if (UserSession.isLoggedIn() && showReply) {
            removeView.setVisibility(View.VISIBLE);
        } else {
            removeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // Only position 0 triggers a visibility check. Other positions are ignored.
        if (position == 0) {
            checkVisiblePictures();
        }
    }

    /**
     * For each picture, starts or stops its animation according to whether it has a visible
     * rectangle on screen. Visible pictures with no controller are queued for a full load. Hidden
     * pictures whose full load has not finished have their controller detached and dropped, so
     * they are requested again once they come back into view.
     */
    private void checkVisiblePictures() {
        if (picViews == null || picViews.size() == 0) {
            return;
        }
        LinkedTreeMap<String, SimpleDraweeView> curPendingPicViews = new LinkedTreeMap<String, SimpleDraweeView>();
        int count = picViews.size();
        for (int i = 0; i < count; i++) {
            SimpleDraweeView picView = picViews.get(i);
            final String url = picUrls.get(i);

            Rect rect = new Rect();
            boolean visible = picView.getGlobalVisibleRect(rect);
            if (visible) {
                Logger.log("contentChild", "partVisible = " + i);
                if (controllerMap.containsKey(url)) {
                    com.facebook.drawee.controller.AbstractDraweeController ctrl = controllerMap.get(url);
                    this.toggleAnimation(ctrl, false);
                }

                // A visible picture without a controller is taken out of the old queue and placed
                // in curPendingPicViews. It goes back into the queue in the merge at the end of
                // this method.
                if (!controllerMap.containsKey(url)) {
                    pendingPicViews.remove(url);
                    curPendingPicViews.put(url, picView);
                } else {
                    // Re-attaches a controller whose full image has already loaded, so it shows
                    // again after being hidden.
                    if (loadedMap.containsKey(url) && loadedMap.get(url)) {
                        controllerMap.get(url).onAttach();
                    }
                }
            } else {
                if (controllerMap.containsKey(url)) {
                    com.facebook.drawee.controller.AbstractDraweeController ctrl = controllerMap.get(url);
                    this.toggleAnimation(ctrl, true);
                }

                boolean loaded = false;
                if (loadedMap.containsKey(url) && loadedMap.containsKey(url)) {
                    loaded = loadedMap.get(url);
                }
                // Loaded pictures keep their controller while hidden. Only unfinished ones are
                // detached, removed and taken off the queue.
                if (!loaded) {
                    if (controllerMap.containsKey(url)) {
                        controllerMap.get(url).onDetach();
                        controllerMap.remove(url);
                    }

                    pendingPicViews.remove(url);
                }
            }
        }

        // An empty queue means no load is running, so a new chain is started. Otherwise the
        // running chain's callbacks call loadNextPending and will reach the merged entries.
        if (pendingPicViews.size() == 0) {
            pendingPicViews.putAll(curPendingPicViews);
            loadNextPending();
        } else {
            pendingPicViews.putAll(curPendingPicViews);
        }
    }

    /**
     * Does nothing when there is no controller or no animatable. When stop is false, it starts the
     * animation only if it is not already running.
     */
    private void toggleAnimation(com.facebook.drawee.interfaces.DraweeController controller, boolean stop) {
        if (controller != null && controller.getAnimatable() != null) {
            if (stop) {
                controller.getAnimatable().stop();
            } else {
                if (!controller.getAnimatable().isRunning()) {
                    controller.getAnimatable().start();
                }
            }
        }
    }

    /**
     * Loads the first queued picture at full size. On both success and failure, the picture is
     * removed from the queue and the next one is loaded, until the queue is empty. Only success
     * marks the URL as loaded, so a failed URL can be queued again after it is hidden and its
     * controller is dropped.
     */
    private void loadNextPending() {
        Iterator<Map.Entry<String, SimpleDraweeView>> iterator = pendingPicViews.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, SimpleDraweeView> entity = iterator.next();
            final SimpleDraweeView view = entity.getValue();
            final String url = entity.getKey();

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Views without a positive fixed size are dropped from the queue without a request.
            if (params == null || params.height <= 0 || params.width <= 0) {
                pendingPicViews.remove(url);
                loadNextPending();
            } else {
                com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
                // Passing the view's current controller as the old controller lets Fresco reuse
                // it. Auto-play starts animated images as soon as they are set.
                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setOldController(view.getController())
                        .setAutoPlayAnimations(true)
                        .setImageRequest(request)
                        .setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {
                                super.onFinalImageSet(id, imageInfo, anim);
                                loadedMap.put(url, true);
                                pendingPicViews.remove(url);
                                loadNextPending();
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                super.onFailure(id, throwable);
                                pendingPicViews.remove(url);
                                loadNextPending();
                            }
                        });
                // 先显示首帧图片
                if (!TextUtils.isEmpty(picUrlMap.get(url))) {
                    builder.setLowResImageRequest(com.facebook.imagepipeline.request.ImageRequest.fromUri(picUrlMap.get(url)));
                }
                com.facebook.drawee.controller.AbstractDraweeController ctrl = builder.build();
                view.setController(ctrl);
                // Stored so that checkVisiblePictures can toggle, re-attach or detach this
                // controller later.
                controllerMap.put(url, ctrl);
            }
        }
    }
}
