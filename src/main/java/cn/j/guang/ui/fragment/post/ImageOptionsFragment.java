/*
 * Lets the user pick one effect for a single image from a horizontal list, and mode chooses one of
 * three behaviors: colour filters, one-key beauty, or watermark. setData picks the list, clones
 * the entity at the given index and shows the preview. In filter or beauty mode, each pick renders
 * the effect on a worker thread, and refreshPreview then shows the result on the UI thread. A
 * watermark pick only moves the selection and calls the listener. refreshEntities renders the
 * chosen effect again on the entity's edit source and returns the updated list through a handler.
 * setViews and setHandler must run first, because the loading view and the handler are used
 * directly.
 */
package cn.j.guang.ui.fragment.post;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.controller.BaseControllerListener;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.talrolor.guang.ui.adapter.LvjingAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.util.EventReporter;
import cn.jalrevik.guang.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageOptionsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private LvjingAdapter adapter;

    public ArrayList<LvjingPerformance> performances;
    /**
     * Renders each effect from a source file to a destination file, and one instance serves both
     * the preview task and the save task.
     */
    private Myjni filterEngine = new Myjni();
    private ArrayList<LvjingImageEntity> entities;
    private LargeDraweeView previewView;
    private LinearLayout loadingLayout;
    /**
     * Working copy of the entry at entityIndex. Effect changes go only here and reach the list
     * when SaveFilterTask writes it back.
     */
    private LvjingImageEntity currentEntity;
    private int entityIndex;
    /**
     * True while ApplyFilterTask's run is in progress; selectPosition ignores picks while it is
     * set.
     */
    private boolean busy;
    /**
     * Index of the item last marked selected, set by scrollToPosition. A pick equal to it is
     * ignored, and the non-default save reads its effect id from this index.
     */
    private int currentPosition = 0;
    /**
     * Watermark bookkeeping: initialPosition is the item updateSelection marks, and
     * selectedPosition is the one picked since. loadImage reports whether the two differ.
     */
    public int selectedPosition;
    public int initialPosition;
    /**
     * Must be set before loadFilterList runs, because it decides which list is loaded and how every
     * later step behaves.
     */
    private int mode;

    /**
     * File the next effect renders from, and what the preview shows when no effect applies.
     * refreshPreview moves it to the effect output once one exists.
     */
    private String currentSrcPath;
    private Handler handler;
    private RelativeLayout rootLayout;

    private OptionsListener listener;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lvjing_options;
    }

    @Override
    protected void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Ignores a pick of the item already selected, or a pick made while a render runs.
     */
    public void selectPosition(int position) {
        if (currentPosition != position && !busy) {
            if (mode == LvjingImageEntity.TYPE_SHUIYIN) {
                // 点击水印，回调返回点击的位置
                if (listener != null) listener.onPositionSelected(position);

                selectedPosition = position;
                int size = performances.size();
                for (int i = 0; i < size; i++) {
                    if (position == i) performances.get(i).isSeleted = true;
                    else performances.get(i).isSeleted = false;
                }
                scrollToPosition(position);
            } else {
                // The loading view stays visible until the worker posts back, and the list's click
                // callback refuses picks while it is shown.
                loadingLayout.setVisibility(View.VISIBLE);
                new Thread(new ApplyFilterTask(position)).start();
            }
        }
    }

    /** 重新刷新实体 */
    public ArrayList<LvjingImageEntity> refreshEntities(Handler handler) {
        // Returns the list at once, before the save has run. The task later puts currentEntity
        // back at entityIndex on the UI thread and sends this same list to the given handler with
        // what 0.
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread(new SaveFilterTask(handler)).start();
        return entities;
    }

    /**
     * Must be called after initView, since loadFilterList sets the adapter on the RecyclerView.
     */
    public void setData(ArrayList<LvjingImageEntity> entities, int index, int mode) {
        this.mode = mode;
        this.entities = entities;
        this.entityIndex = index;

        // Must run after mode is set and before refreshPreview, which needs performances and the
        // adapter.
        loadFilterList();

        try {
            // Work happens on a clone, so the list entry is replaced only when SaveFilterTask sets
            // it back. If cloning throws, currentEntity keeps its previous value.
            currentEntity = this.entities.get(entityIndex).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Passing true makes refreshPreview take the source path from the entity.
        refreshPreview(true);
    }

    public void loadFilterList() {
        // A mode outside the three known types leaves performances as it was.
        switch (mode) {
            case LvjingImageEntity.TYPE_DEFAULT:
                performances = LvjingPerformance.getLvjingData();
                break;
            case LvjingImageEntity.TYPE_MEIYAN:
                performances = LvjingPerformance.getMeiyanLvjingData();
                break;
            case LvjingImageEntity.TYPE_SHUIYIN:
                performances = LvjingPerformance.getShuiyinLvjingData();
                break;
        }

        adapter = new LvjingAdapter(getActivity(), performances, mode);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, final int position) {
                // Clicks are dropped while a render or save shows the loading view, and a position
                // of -1 is ignored.
                if (loadingLayout.isShown()) return;
                if (position == -1) return;
                selectPosition(position);
            }
        });
    }

    /** 应用选中的效果并刷新预览 */
    private class ApplyFilterTask implements Runnable {
        int position;

        /**
         * Runs ensureScaledImage on the caller's thread before the worker starts, so a missing
         * scaled copy is written during selectPosition or refreshPreview.
         */
        public ApplyFilterTask(int position) {
            this.position = position;
            ensureScaledImage();
        }

        @Override
        public void run() {
            busy = true;
            // position indexes the list loaded for the current mode, and that item's id chooses
            // the effect.
            String id = performances.get(position).id;
            // Reset from the entity on every run. refreshPreview points currentSrcPath at the last
            // output, and filtering that output would stack effects.
            currentSrcPath = currentEntity.getEditSrc(mode);

            if (mode == LvjingImageEntity.TYPE_DEFAULT) { // 滤镜

                // "YT" clears the filter instead of rendering it. With no id and no path,
                // refreshPreview shows the source.
                if (id.equals("YT") && mode == LvjingImageEntity.TYPE_DEFAULT) {
                    currentEntity.id = null;
                    currentEntity.lvjing_img_path = null;
                } else {

                    // The output name is built from the current source path, the "hers/lvjing"
                    // folder and the filter id.
                    String file_dst = ImageUtils.buildFileNameWithSuffix(currentSrcPath, "hers/lvjing", true, id);

                    if (id.equals("YT")) filterEngine.filter_YT(currentSrcPath, file_dst);
                    else if (id.equals("TM")) filterEngine.filter_TM(currentSrcPath, file_dst);
                    else if (id.equals("ZR")) filterEngine.filter_ZR(currentSrcPath, file_dst);
                    else if (id.equals("RG")) filterEngine.filter_RG(currentSrcPath, file_dst);
                    else if (id.equals("LM")) filterEngine.filter_LM(currentSrcPath, file_dst);

                    // Both fields are set together, because refreshPreview treats the filter as
                    // applied only when both are non-empty.
                    currentEntity.lvjing_img_path = file_dst;
                    currentEntity.id = id;
                }

            } else { //美颜

                // Every mode other than default lands here. Only "YT" and "YJMY" change the
                // entity; any other id leaves the beauty path as it was.
                if (id.equals("YT")) {
                    currentEntity.meiyan_img_path = null;

                } else if (id.equals("YJMY")) {
                    String file_dst = ImageUtils.buildFileNameWithSuffix(currentSrcPath, "hers/lvjing", true, id);
                    filterEngine.filter_YJMY(currentSrcPath, file_dst);
                    currentEntity.meiyan_img_path = file_dst;
                }

            }

            busy = false;
            // If the fragment has been detached, the result stays in currentEntity and the loading
            // view is left as it is.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    // Passing false keeps currentSrcPath from being reread from the entity.
                    // refreshPreview then shows the new output and points currentSrcPath at it.
                    refreshPreview(false);
                }
            });
        }
    }

    /** 保存时对编辑源图应用选中效果 */
    private class SaveFilterTask implements Runnable {
        Handler replyHandler;

        public SaveFilterTask(Handler handler) {
            this.replyHandler = handler;
        }

        @Override
        public void run() {
            // Renders from the entity's edit source into a "hers/lvjingfinal" file and records it
            // through onLvjingAdded. An entity with no filter id is not rendered.
            if (mode == LvjingImageEntity.TYPE_DEFAULT) {
                String id = currentEntity.id;
                if (!TextUtils.isEmpty(id)) {
                    String dstImagePath = ImageUtils.buildFileNameWithSuffix("", "hers/lvjingfinal", false, id);

                    if (id.equals("YT")) {
                        filterEngine.filter_YT(currentEntity.getEditSrc(mode), dstImagePath);
                    } else if (id.equals("TM")) {
                        filterEngine.filter_TM(currentEntity.getEditSrc(mode), dstImagePath);
                    } else if (id.equals("ZR")) {
                        filterEngine.filter_ZR(currentEntity.getEditSrc(mode), dstImagePath);
                    } else if (id.equals("RG")) {
                        filterEngine.filter_RG(currentEntity.getEditSrc(mode), dstImagePath);
                    } else if (id.equals("LM")) {
                        filterEngine.filter_LM(currentEntity.getEditSrc(mode), dstImagePath);
                    }

                    currentEntity.onLvjingAdded(dstImagePath);
                }

                // 滤镜添加统计
                String filterId;
                // The report names "YT" when no filter was applied, so every confirm is counted.
                if (TextUtils.isEmpty(id)) filterId = "YT";
                else filterId = id;

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("type", "confirm");
                hashMap.put("filter_id", filterId);
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "pic_filter", hashMap);

            } else {
                // 美颜
                String id = performances.get(currentPosition).id;

                if (id.equals("YT")) {
                    currentEntity.meiyan_img_path = null;
                } else if (id.equals("YJMY")) {
                    String file_dst = ImageUtils.buildFileNameWithSuffix("", "hers/meiyan", false, id);
                    filterEngine.filter_YJMY(currentEntity.getEditSrc(mode), file_dst);
                    currentEntity.onMeiyanAdded(file_dst);
                    // The one-key beauty event is reported only when that effect was rendered.
                    EventReporter.reportEventType(JcnApplication.getAppContext(), "pic_onekeybeauty", "confirm");
                }
            }

            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    // The list is written on the UI thread just before the handler receives it, so
                    // message.obj already holds the saved entity.
                    entities.set(entityIndex, currentEntity);

                    Message message = new Message();
                    message.what = 0;
                    message.obj = entities;
                    replyHandler.sendMessage(message);
                }
            });
        }
    }

    public void setViews(LargeDraweeView previewView, LinearLayout loadingLayout, RelativeLayout rootLayout) {
        this.previewView = previewView;
        this.loadingLayout = loadingLayout;
        this.rootLayout = rootLayout;
    }

    @Override
    public void setRootVisibility(int visibility) {
        if (getView() != null) getView().setVisibility(visibility);
    }

    /**
     * Refreshes the list selection first, then shows the output that matches the mode, falling
     * back to currentSrcPath when the entity has none. A clone value of true, as setData passes,
     * makes it read currentSrcPath from the entity first.
     */
    public void refreshPreview(boolean clone) {
        updateSelection();

        // 首次加载时记录编辑源图路径
        if (clone) currentSrcPath = currentEntity.getEditSrc(mode);

        String imagePath = null;
        switch (mode) {
            case LvjingImageEntity.TYPE_DEFAULT:
                if (TextUtils.isEmpty(currentEntity.id) || TextUtils.isEmpty(currentEntity.lvjing_img_path)) {
                    imagePath = currentSrcPath;
                } else {
                    imagePath = currentEntity.lvjing_img_path;
                    currentSrcPath = imagePath;
                    // If the recorded output file is gone, the item at position 0 is rendered
                    // again and this call ends without loading; the task calls refreshPreview
                    // itself when done.
                    if (!FileUtils.exists(currentEntity.lvjing_img_path)) {
                        new Thread(new ApplyFilterTask(0)).start();
                        return;
                    }
                }
                break;
            case LvjingImageEntity.TYPE_MEIYAN:
                if (TextUtils.isEmpty(currentEntity.meiyan_img_path)) {
                    imagePath = currentSrcPath;
                } else {
                    imagePath = currentEntity.meiyan_img_path;
                    currentSrcPath = imagePath;
                    if (!FileUtils.exists(currentEntity.meiyan_img_path)) {
                        new Thread(new ApplyFilterTask(0)).start();
                        return;
                    }
                }
                break;
            // The watermark output is shown without checking that its file exists.
            case LvjingImageEntity.TYPE_SHUIYIN:
                if (TextUtils.isEmpty(currentEntity.shuiyin_img_path)) {
                    imagePath = currentSrcPath;
                } else {
                    imagePath = currentEntity.shuiyin_img_path;
                    currentSrcPath = imagePath;
                }
                break;
        }

        // Nothing is loaded until setViews has supplied a preview view.
        if (previewView != null && !TextUtils.isEmpty(imagePath)) {
            loadImage(imagePath);
        }
    }

    /** 确保已生成缩放后的图片 */
    private void ensureScaledImage() {
        // Runs once per entity, since the scaled path is kept on the entity. If saving returns no
        // path, the edit source itself is stored, so the check passes next time.
        if (TextUtils.isEmpty(currentEntity.lvjing_scaled_img_path)) {

            Bitmap bitmap = ImageUtils.decodeScaledBitmap(currentEntity.getEditSrc(mode));
            currentEntity.lvjing_scaled_img_path = ImageUtils.saveBitmap(bitmap, currentEntity.getEditSrc(mode), "hers/lvjing", false, 0);
            // The bitmap is recycled right after saving, and it is not used again.
            ImageUtils.recycleBitmapLegacy(bitmap);

            if (TextUtils.isEmpty(currentEntity.lvjing_scaled_img_path)) currentEntity.lvjing_scaled_img_path = currentEntity.getEditSrc(mode);
        }
    }

    /** 根据当前图片状态更新列表选中项 */
    public void updateSelection() {
        // -1 means no match yet. Each mode sets it before scrolling, and the watermark branch
        // leaves it at -1 only when initialPosition is outside the list.
        int index = -1;
        switch (mode) {
            case LvjingImageEntity.TYPE_DEFAULT:
                for (int i = 0; i < performances.size(); i++) {
                    LvjingPerformance lvjingPerformance = performances.get(i);
                    if (TextUtils.isEmpty(currentEntity.id) && lvjingPerformance.id.equals("YT")
                        || !TextUtils.isEmpty(currentEntity.id) && lvjingPerformance.id.equals(currentEntity.id)) {
                        lvjingPerformance.isSeleted = true;
                        index = i;
                    } else {
                        lvjingPerformance.isSeleted = false;
                    }
                }

                // 没有匹配项时默认选中第一项
                if (index == -1) {
                    performances.get(0).isSeleted = true;
                    index = 0;
                }
                break;
            case LvjingImageEntity.TYPE_MEIYAN:
                // Assumes the beauty list holds at least two items: index 0 when the entity has no
                // beauty output, index 1 when it has one.
                if (TextUtils.isEmpty(currentEntity.meiyan_img_path)) {
                    index = 0;
                    performances.get(0).isSeleted = true;
                    performances.get(1).isSeleted = false;
                } else {
                    index = 1;
                    performances.get(0).isSeleted = false;
                    performances.get(1).isSeleted = true;
                }
                break;
            case LvjingImageEntity.TYPE_SHUIYIN:
                for (int i = 0; i < performances.size(); i++) {
                    LvjingPerformance lvjingPerformance = performances.get(i);
                    // Selection follows initialPosition rather than the last pick, and
                    // selectedPosition is reset to it.
                    if (i == initialPosition) {
                        selectedPosition = i;
                        index = i;
                        lvjingPerformance.isSeleted = true;
                    } else {
                        lvjingPerformance.isSeleted = false;
                    }
                }
                break;
        }

        scrollToPosition(index);
    }

    private void scrollToPosition(int index) {
        // currentPosition gets the selected index before the scroll target is adjusted. Example:
        // with items 0 to 7 and item 4 the last visible, selecting 4 scrolls to 5 so the next item
        // shows. Selecting 7 while it is last visible stays at 7, because 8 is past the end.
        currentPosition = index;

        // Redraws every row so the changed isSeleted flags appear.
        adapter.notifyDataSetChanged();

        // 显示的最后一项选择最后一张的时候，并且列表可以滚动的情况下保持列表继续向右一项
        if (index == layoutManager.findLastVisibleItemPosition()) {
            if (index + 1 <= layoutManager.getItemCount() - 1) index += 1;
        }

        recyclerView.smoothScrollToPosition(index);
    }

    public void loadImage(String loadPath) {
        String url = FileUtils.toFileUrl(loadPath);
        // Once the preview's final image is set, sends message 6 to the handler from setHandler.
        // Its Boolean is true when the watermark pick differs from initialPosition.
        ImageLoader.bindController(url, previewView, true, new BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                Message message = new Message();
                message.what = 6;
                message.obj = initialPosition != selectedPosition;
                handler.sendMessage(message);
            }

        });
    }

    /**
     * Only watermark picks reach this listener, and it may stay null.
     */
    public void setPositionListener(OptionsListener listener) {
        this.listener = listener;
    }

    /** 水印选项点击回调 */
    public static interface OptionsListener {
        /** 水印列表中某位置被选中 */
        void onPositionSelected(int position);
    }

}
