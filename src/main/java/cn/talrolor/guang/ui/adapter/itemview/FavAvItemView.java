/*
 * Shows a favorited media post either as a video or through the multi-media view, chosen by
 * item.isVideo(). initViews caches both views, and bindData needs it to have run first; bindData
 * makes exactly one of the two visible, so a reused row never shows both.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.ui.view.group.ListVideoLayout;
import cn.j.guang.ui.view.group.MultiMediaView;
import cn.j.hers.business.model.BaseMediaEntity;

public class FavAvItemView extends BaseItemView<BaseMediaEntity> {
    private MultiMediaView multiMediaView;
    private ListVideoLayout videoLayout;

    @Override
    public View createView(LayoutInflater inflater, int flag) {
        return inflater.inflate(R.layout.item_fav_post_av, null);
    }

    @Override
    public void initViews(View view, int type) {
        multiMediaView = (MultiMediaView) view.findViewById(R.id.multiplayerview);
        videoLayout = (ListVideoLayout) view.findViewById(R.id.layout_list_video);
    }

    @Override
    public void bindData(Context context, BaseMediaEntity item, int position, int viewType) {
        //帖子是视频时，显示视频
        if (item.isVideo()) {
            multiMediaView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            // The text and icon arguments are null here, unlike PostListItemView, which passes its
            // trimmed title and icon URLs.
            videoLayout.bindData(item, null, null, 15);
        } else {
            videoLayout.setVisibility(View.GONE);
            multiMediaView.setVisibility(View.VISIBLE);
            multiMediaView.setData(item);
        }
    }
}
