/*
 * Single-filter editor with its own preview. A pick renders the filter from a scaled copy of the
 * original on a worker thread, then showPreview displays the result and syncs the list selection.
 * The entity edited is the list's own object, so changes land in the list at once. loadEntities
 * renders the chosen filter on the full-size original, saves an 80 by 80 thumbnail and sends the
 * list to a handler. initView must run before setData, which uses the list view, the filter items
 * and the preview.
 */
package cn.j.guang.ui.fragment.post;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.guang.ui.adapter.LvjingAdapter;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.j.hers.business.model.post.LvjingImageEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LvJingFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LvjingAdapter adapter;

    private ArrayList<LvjingPerformance> performances = null;
    private Myjni filterEngine = new Myjni();
    private ArrayList<LvjingImageEntity> entities = new ArrayList<LvjingImageEntity>();
    private LargeDraweeView previewView;
    private LinearLayout loadingLayout;
    private LvjingImageEntity currentEntity;
    private View rootView;
    /**
     * Count passed to setData. A value of 1 adds a bottom margin to the list, and 0 is the only
     * value for which "YT" clears the filter instead of rendering it.
     */
    private int entityCount;

    /**
     * Built when the fragment object is created and attached to the list in initView, and every
     * tap goes to selectPosition.
     */
    RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.ItemClickCallback() {
        @Override
        public void onItemClick(View view, final int position) {
            selectPosition(position);
        }
    });
    /**
     * Set while ApplyFilterTask runs, and selectPosition drops picks while it is true.
     */
    private boolean busy = false;

    /**
     * Index that updateSelection last marked, so picking it again does nothing.
     */
    private int selectedIndex = 0;
    private int imageIndex;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lvjing;
    }

    @Override
    protected void initView(View view) {
        rootView = view;
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        previewView = (LargeDraweeView) view.findViewById(R.id.show_img);
        loadingLayout = (LinearLayout) view.findViewById(R.id.probar);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(itemClickListener);

        loadPerformances();
    }

    public void selectPosition(int position) {
        if (selectedIndex != position && !busy) {
            loadingLayout.setVisibility(View.VISIBLE);
            new Thread(new ApplyFilterTask(position)).start();
        }
    }

    public ArrayList<LvjingImageEntity> loadEntities(Handler handler) {
        // Returns the list before the save runs. The task later sends the same list to the
        // handler, with what left at 0.
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread(new SaveFilterTask(handler)).start();
        return entities;
    }

    public void setData(ArrayList<LvjingImageEntity> entities, int index, int count, int marginBottom) {
        this.entities = entities;
        this.imageIndex = index;
        this.entityCount = count;

        // For a single image, the list gets a bottom margin of marginBottom dp, converted to
        // pixels.
        if (entityCount == 1) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(marginBottom));
            recyclerView.setLayoutParams(layoutParams);
        }

        // No copy is made, so filter results are written straight into the list's entity.
        currentEntity = this.entities.get(imageIndex);
        showPreview();
    }

    public void setPanelVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    public void showPreview() {

        // 如果还没有保存缩小后的图片，则现在进行
        if (TextUtils.isEmpty(currentEntity.lvjing_scaled_img_path)) {
            // The scaled path is built from the original's path, the "hers/lvjing" folder and an
            // empty suffix, and the file itself is made below if it is missing.
            currentEntity.lvjing_scaled_img_path = ImageUtils.buildFileNameWithSuffix(currentEntity.origin_img_path, "hers/lvjing", true, "");
        }

        // Large originals are decoded at a reduced sample size and saved through saveBitmap, while
        // smaller ones are copied as they are. An IOException is only logged.
        if (!FileUtils.exists(currentEntity.lvjing_scaled_img_path)) {

            try {
                // 如果是大图
                if (ImageUtils.isLargeImage(currentEntity.origin_img_path)) {

                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(currentEntity.origin_img_path);
                    ImageUtils.saveBitmap(bitmap, currentEntity.origin_img_path, "hers/lvjing", false, 0);
                    ImageUtils.recycleBitmapLegacy(bitmap);
                } else {
                    // 否则直接复制原图
                    FileUtils.copyFile(new File(currentEntity.origin_img_path), new File(currentEntity.lvjing_scaled_img_path));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String loadPath = "";
        // 根据当前情况，如果已经做过滤镜，则读取滤镜后的图片
        if (TextUtils.isEmpty(currentEntity.id)) {
            loadPath = currentEntity.lvjing_scaled_img_path;
        } else {
            loadPath = currentEntity.lvjing_img_path;

            // If the filtered file is gone, the filter is looked up by id and rendered again. The
            // lookup keeps the last matching item, or -1 if none matches, which the task turns
            // into 0. The task calls showPreview when done, so loading and selection happen then.
            if (!FileUtils.exists(currentEntity.lvjing_img_path)) {
                int filterPosition = -1;
                for (int i = 0; i < performances.size(); i++) {
                    if (performances.get(i).id.equals(currentEntity.id)) filterPosition = i;
                }
                new Thread(new ApplyFilterTask(filterPosition)).start();
                return;
            }
        }

        // Loading and the selection update run only when no re-render was started.
        loadImage(loadPath);
        updateSelection();
    }

    public void updateSelection() {
        // Marks the item whose id equals the entity's filter id, or "YT" when the entity has none.
        // If nothing matches, 0 is stored.
        int index = 0;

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

        selectedIndex = index;
        adapter.notifyDataSetChanged();

        // 显示的最后一项选择最后一张的时候，并且列表可以滚动的情况下保持列表继续向右一项
        if (index == layoutManager.findLastVisibleItemPosition()) {
            if (index + 1 <= layoutManager.getItemCount() - 1) index += 1;
        }

        recyclerView.smoothScrollToPosition(index);
    }

    public void loadImage(String loadPath) {
        String url = FileUtils.toFileUrl(loadPath);
        previewView.loadUrl(url);
    }

    public void loadPerformances() {
        performances = LvjingPerformance.getLvjingData();

        adapter = new LvjingAdapter(getActivity(), performances, 0);
        recyclerView.setAdapter(adapter);
    }

    class SaveFilterTask implements Runnable {
        Handler replyHandler;

        public SaveFilterTask(Handler handler) {
            this.replyHandler = handler;
        }

        @Override
        public void run() {
            // With no filter id, the entity is left unchanged and only the list is sent back.
            String id = currentEntity.id;
            if (!TextUtils.isEmpty(id)) {
                // Renders the full-size original, not the scaled copy, into "hers/lvjingfinal".
                String dstImagePath = ImageUtils.buildFileNameWithSuffix(currentEntity.origin_img_path, "hers/lvjingfinal", false, id);

                if (id.equals("YT")) {
                    filterEngine.filter_YT(currentEntity.origin_img_path, dstImagePath);
                } else if (id.equals("TM")) {
                    filterEngine.filter_TM(currentEntity.origin_img_path, dstImagePath);
                } else if (id.equals("ZR")) {
                    filterEngine.filter_ZR(currentEntity.origin_img_path, dstImagePath);
                } else if (id.equals("RG")) {
                    filterEngine.filter_RG(currentEntity.origin_img_path, dstImagePath);
                } else if (id.equals("LM")) {
                    filterEngine.filter_LM(currentEntity.origin_img_path, dstImagePath);
                }
                currentEntity.lvjing_img_path = dstImagePath;

                // 处理并保存略缩图
                Bitmap bitmap = ImageUtils.extractThumbnailFromFile(currentEntity.lvjing_img_path, 80, 80);
                // The thumbnail is an 80 by 80 bitmap taken from the final image, and its saved
                // path goes into lvjing_thumb_img_path.
                String thumbPath = ImageUtils.saveBitmap(bitmap, "", "hers/lvjingfinal", false, 0);
                ImageUtils.recycleBitmapLegacy(bitmap);
                currentEntity.lvjing_thumb_img_path = thumbPath;
            }

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                    entities.set(imageIndex, currentEntity);

                    // Message.what stays at its default of 0.
                    Message message = new Message();
                    message.obj = entities;
                    replyHandler.sendMessage(message);
                }
            });
        }
    }

    /** 加载滤镜图片 */
    class ApplyFilterTask implements Runnable {
        int position;

        public ApplyFilterTask(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            busy = true;
            // A -1 from showPreview's id lookup falls back to the first item.
            if (position < 0) position = 0;
            String id = performances.get(position).id;

            // "YT" clears the filter only when entityCount is 0; otherwise it is rendered like any
            // other filter through filter_YT.
            if (id.equals("YT") && entityCount == 0) {
                currentEntity.id = null;
                currentEntity.lvjing_img_path = null;

            } else {

                // Rendering reads the scaled copy that showPreview makes, so showPreview must have
                // run for this entity first.
                String file_dst = ImageUtils.buildFileNameWithSuffix(currentEntity.lvjing_scaled_img_path, "hers/lvjing", true, id);

                if (id.equals("YT")) filterEngine.filter_YT(currentEntity.lvjing_scaled_img_path, file_dst);
                else if (id.equals("TM")) filterEngine.filter_TM(currentEntity.lvjing_scaled_img_path, file_dst);
                else if (id.equals("ZR")) filterEngine.filter_ZR(currentEntity.lvjing_scaled_img_path, file_dst);
                else if (id.equals("RG")) filterEngine.filter_RG(currentEntity.lvjing_scaled_img_path, file_dst);
                else if (id.equals("LM")) filterEngine.filter_LM(currentEntity.lvjing_scaled_img_path, file_dst);

                currentEntity.lvjing_img_path = file_dst;
                currentEntity.id = id;
            }

            busy = false;
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Back on the UI thread, showPreview loads the new file and marks its item.
                    if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                    showPreview();
                }
            });
        }
    }

}
