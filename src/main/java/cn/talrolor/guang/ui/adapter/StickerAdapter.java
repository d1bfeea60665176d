/*
 * Shows AR sticker entries in a RecyclerView, each with a preview image, a selected mark and a
 * download indicator. How each item looks comes only from the entity's isSeleted flag and
 * currentDownloadStatus, read when the item is bound. The download icon and the progress bar
 * switch between not downloaded, downloading, failed and ready states. This adapter handles no
 * clicks; the caller must change the entities and notify the RecyclerView to update them.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.hers.business.model.cos.ArTiezhiEntity;

import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 贴纸Adapter
 */
public class StickerAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ArTiezhiEntity> items;

    public StickerAdapter(Context context, List<ArTiezhiEntity> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the XML root's layout attributes are not applied;
        // RecyclerView gives the view its layout manager's default params instead.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artiezhi, null, false);
        return new TiezhiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ArTiezhiEntity item = items.get(position);
        TiezhiViewHolder tiezhiViewHolder = (TiezhiViewHolder) holder;
        //是否选中
        if (item.isSeleted) {
            tiezhiViewHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            tiezhiViewHolder.selectedIcon.setVisibility(View.GONE);
        }
        //贴纸预览图
        String preUrl = item.preUrl;
        ImageLoader.loadImage(tiezhiViewHolder.previewImage, preUrl);
        // Each status case sets the visibility of both the icon and the progress bar, so a
        // recycled holder shows no leftover state; a status that matches no case leaves them as
        // they were.
        switch (item.currentDownloadStatus) {
            // Not downloaded and failed both show the icon but with different drawables, so the
            // icon's image is set again in each of these cases.
            case ArTiezhiEntity.DOWNLOAD_STATUS_NOT_DOWNLOAD: {
                tiezhiViewHolder.downloadStatusIcon.setVisibility(View.VISIBLE);
                tiezhiViewHolder.downloadProgress.setVisibility(View.GONE);
                tiezhiViewHolder.downloadStatusIcon.setImageResource(R.drawable.ltj_arpaishe_xiazai);
                break;
            }

            // While downloading, only an indeterminate-looking ProgressBar is shown; no progress
            // value is set here.
            case ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOADING: {
                tiezhiViewHolder.downloadStatusIcon.setVisibility(View.GONE);
                tiezhiViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                break;
            }

            case ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOADFAIL: {
                tiezhiViewHolder.downloadProgress.setVisibility(View.GONE);
                tiezhiViewHolder.downloadStatusIcon.setVisibility(View.VISIBLE);
                tiezhiViewHolder.downloadStatusIcon.setImageResource(R.drawable.ltj_arpaishe_chongxinxiazai);
                break;
            }

            // Finished downloads and stickers bundled as resources are both ready to use, so they
            // hide every indicator.
            case ArTiezhiEntity.DOWNLOAD_STATUS_DOWNLOAD_FINISH:
            case ArTiezhiEntity.DOWNLOAD_STATUS_FRMO_RES: {
                tiezhiViewHolder.downloadStatusIcon.setVisibility(View.GONE);
                tiezhiViewHolder.downloadProgress.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the four child views, looked up once per inflated item.
     */
    private static class TiezhiViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView previewImage;
        public ImageView downloadStatusIcon;
        public ImageView selectedIcon;
        public ProgressBar downloadProgress;

        public TiezhiViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.item_tiezhi_previewimg);
            downloadStatusIcon = itemView.findViewById(R.id.item_download_status);
            selectedIcon = itemView.findViewById(R.id.item_tiezhi_seleceted);
            downloadProgress = itemView.findViewById(R.id.item_download_status_probar);
        }
    }
}
