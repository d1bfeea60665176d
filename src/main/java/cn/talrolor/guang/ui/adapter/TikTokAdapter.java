/*
 * Shows a two-column grid of downloadable effect packages, sizing each cell from the screen width,
 * with download state, progress and a red-dot marker. Binding runs through the base adapter's
 * hooks: createItemView inflates, initItemView or prepareRecycledView stores the current holder in
 * a field, and bindItem then fills it in. Tapping the cover of an item that is not installed asks
 * for storage permission and queues a download. Tapping a downloaded item decrypts its local
 * package on a background thread behind a loading dialog, then opens TikTokDetailActivity on the
 * UI thread and clears the item's red dot.
 */
package cn.talrolor.guang.ui.adapter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.ui.activity.cosplay.TikTokDetailActivity;
import cn.j.guang.ui.view.post.CircleProgressView;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.cos.TikTokListEntity;
import cn.j.hers.business.plugin.down.DownLoadManager;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.util.ArDownloader;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;
import cn.jalrevik.guang.service.RedDotManager;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each list element is a TikTokListEntity.KitTokBean; its download state decides both how it is
 * drawn and what a tap does.
 */
public class TikTokAdapter extends BaseListAdapter<TikTokListEntity.KitTokBean> {

    /**
     * Shared from one hook call to the next: bindItem uses whichever holder the most recent
     * initItemView or prepareRecycledView stored, so one of them must run just before bindItem for
     * the same view.
     */
    private ItemViewHolder holder;

    private int cellWidth;
    private int cellHeight;
    private RelativeLayout.LayoutParams cellParams;
    private MenuDetailEntity menuDetail;

    public TikTokAdapter(Context context, List<TikTokListEntity.KitTokBean> dataList, MenuDetailEntity menuDetail) {
        super(context, dataList);
        // A cell is half the screen width wide, and its height is that width divided by the
        // constant; e.g. a screen 1080 wide gives 540 by about 652.7, truncated to 652.
        this.cellWidth = (int) (ScreenUtils.getScreenWidth() / 2f);
        cellHeight = (int) (cellWidth / 0.8273148148148147);
        // One LayoutParams object is built once and given to the item and cover layouts of every
        // cell.
        cellParams = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
        this.menuDetail = menuDetail;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        // Inflated without a parent, so the sizes set in bindItem decide the cell size.
        return inflater.inflate(R.layout.adapter_tik_tok_item, null);
    }

    @Override
    protected void initItemView(View convertView, int position) {
        holder = new ItemViewHolder();
        holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_shiyi_grid_item_layoutall);
        holder.coverLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_timeline_zhedangceng);

        holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.down_state_pro_ll);
        holder.downIcon = (ImageView) convertView.findViewById(R.id.down_icon_iv);
        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.adapter_shiyi_grid_item_img);
        holder.titleText = (TextView) convertView.findViewById(R.id.adapter_shiyi_grid_item_text);
        holder.redCorner = (TextView) convertView.findViewById(R.id.adapter_shiyi_grid_item_redcorner);
        holder.progressView = (CircleProgressView) convertView.findViewById(R.id.down_state_pro_cv);

        // The holder goes into the view's tag so that prepareRecycledView can find it when the
        // view is reused.
        convertView.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View convertView) {
        holder = (ItemViewHolder) convertView.getTag();
    }

    @Override
    protected void bindItem(final TikTokListEntity.KitTokBean item, int position, int viewType) {
        // If no holder has been stored yet, nothing is bound.
        if (holder == null) {
            return;
        }
        if (holder.itemLayout != null) {
            holder.itemLayout.setLayoutParams(cellParams);
        }

        holder.coverLayout.setLayoutParams(cellParams);

        // A null or empty title is turned into an empty one, which always sends the item to the
        // else branch below, where it is drawn as the placeholder with the more icon and no
        // download cover.
        if (TextUtils.isEmpty(item.getTitle())) {
            item.setTitle("");
        }

        if (!TextUtils.isEmpty(item.getTitle())) {
            // Progress is scaled by 100 and truncated, so 0.427 is shown as 42.
            if (item.getDownState() == TikTokListEntity.KitTokBean.DOWN_LOADING) {
                holder.coverLayout.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.downIcon.setVisibility(View.GONE);
                holder.progressView.setProgress((int) (item.getDownProgress() * 100));
            } else if (item.getDownState() == TikTokListEntity.KitTokBean.NOT_INSTALL) {
                holder.progressLayout.setVisibility(View.GONE);
                holder.downIcon.setVisibility(View.VISIBLE);
                holder.coverLayout.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(0);
            } else {
                holder.coverLayout.setVisibility(View.GONE);
                holder.progressView.setProgress(0);
            }

            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(item.getTitle());
            ImageLoader.loadImage(holder.image, item.getImgUrl());
        } else {
            holder.titleText.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.ic_tabshiyi_more);
            holder.coverLayout.setVisibility(View.GONE);
            holder.progressView.setProgress(0);
        }

        // The red-dot key is the item id with a fixed prefix; RedDotManager decides whether the
        // corner badge shows.
        String tag = "Dressing|" + item.id;
        if (RedDotManager.containsTag(tag)) {
            holder.redCorner.setVisibility(View.VISIBLE);
        } else {
            holder.redCorner.setVisibility(View.GONE);
        }

        // The key and the badge view are stored together on the item layout, in this order, so
        // that openDetail can read them back from the clicked view and hide the badge.
        List tagValue = new ArrayList();
        tagValue.add(tag);
        tagValue.add(holder.redCorner);
        holder.itemLayout.setTag(tagValue);

        // Only items in the HAS_DOWN state react to this click; other states do nothing here.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View oview) {
                if (item.getDownState() == TikTokListEntity.KitTokBean.HAS_DOWN) {// 已经下载成功了
                    final Dialog loadingDialog = ActivityUtils.showLoadingDialog(getContext());
                    // The package is unpacked off the UI thread, while the loading dialog shows.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When no target directory can be found, decryption is skipped, but
                            // the dialog is still dismissed below.
                            File targetDir = ArDownloader.getDirForUrl(item.getDownloadUrl(), "", true);
                            if (null != targetDir) {
                                String tempPath = targetDir.getAbsolutePath();
                                // A return value of 0 means success: the output path is saved on
                                // the item and openDetail is posted to the view's UI thread,
                                // because starting an activity and changing views must not happen
                                // on this worker thread.
                                int ret = Myjni.decryptFiles(item.getLocalPath(), tempPath);
                                if (0 == ret) {
                                    item.setTempPath(tempPath);
                                    oview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openDetail(oview, item);
                                        }
                                    });
                                } else {
                                    try {
                                        ImageUtils.deleteFile("");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Posted on every path, success or not, so the loading dialog is
                            // always closed.
                            oview.post(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtils.dismissLoadingDialog(loadingDialog);
                                }
                            });
                        }
                    }).start();
                }

            }
        });

        // This listener does something only for NOT_INSTALL items, and it needs the adapter's
        // context to be a FragmentActivity for the permission request cast.
        holder.coverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.getDownState() == TikTokListEntity.KitTokBean.NOT_INSTALL) {// 当前未下载
                    PermissionUtils.requestPermission((FragmentActivity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {

                        @Override
                        public void onGranted() {
                            // The download is queued only after permission is granted; the event
                            // is reported together with the item id.
                            DownLoadManager.getInstance().addTask(item.getDownloadUrl(), false);
                            //下载资源包统计
                            EventReporter.reportEventLabel(JcnApplication.getAppContext(), "d_sticker_download", item.id + "");
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the shared menuDetail with this item's share fields and starts the detail screen,
     * passing the item id, title, decrypted temp path and post content. The same menuDetail object
     * is reused and overwritten on each call, and it is created here if none was given.
     */
    private void openDetail(View oview, TikTokListEntity.KitTokBean item) {
        if (TextUtils.isEmpty(item.getTitle())) {
            return;
        }
        if (menuDetail == null) {
            menuDetail = new MenuDetailEntity();
        }
        menuDetail.shareUrl = item.getShareUrl();
        menuDetail.shareTitle = item.getShareTitle();
        menuDetail.shareDescription = item.getShareDescription();
        menuDetail.shareImgUrl = item.getShareImgUrl();
        Intent intent = new Intent(getContext(), TikTokDetailActivity.class);
        intent.putExtra("",
                item.id + "");
        intent.putExtra("name",
                item.getTitle());
        intent.putExtra("from_scheme", false);
        intent.putExtra("bean", menuDetail);
        intent.putExtra("tempPath", item.getTempPath());
        intent.putExtra("postContent", item.getPostContent());

        getContext().startActivity(intent);

        // Reads back the list set in bindItem: index 0 is the red-dot key and index 1 is the badge
        // TextView.
        List tag = (List) oview.getTag();
        String s = (String) tag.get(0);
        TextView textView = (TextView) tag.get(1);
        // The dot is cleared both in RedDotManager and on screen, so the badge does not come back
        // on the next bind.
        if (RedDotManager.containsTag(s)) {
            RedDotManager.clearTag(s);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    /**
     * Plain view cache kept in each item view's tag, not a RecyclerView holder.
     */
    private static class ItemViewHolder {

        SimpleDraweeView image;
        TextView titleText;
        TextView redCorner;
        RelativeLayout itemLayout;
        RelativeLayout coverLayout;

        LinearLayout progressLayout;
        ImageView downIcon;

        CircleProgressView progressView;
    }

}
