/*
 * Binds a list of posts to cards in a two-column staggered grid. Each card shows the first video's
 * thumbnail, the author's portrait and name, the text without pictures and a like count.
 * Thumbnails take half the screen width less one spacing and keep the video's aspect ratio; when
 * the size is unknown, the height is taken from the decoded image instead. GridSpacingDecoration
 * adds the matching gaps between the columns and below the last items, using the same spacing
 * value. Clicks and long clicks are reported to the listener with the position current at click
 * time.
 */
package cn.j.guang.ui.adapter.group;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.model.BaseMediaEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.List;

public class PostVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<CommListEntity> entities;
    private OnItemClickListener listener;

    public PostVideoAdapter(Context context, List<CommListEntity> entities) {
        this.context = context;
        this.entities = entities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type yields the same video card.
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates VideoViewHolder instances.
        bindViewHolder((VideoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.posts_video_grid_item, null);
        return new VideoViewHolder(view);
    }

    public void bindViewHolder(final VideoViewHolder holder, int position) {
        CommListEntity entity = entities.get(position);
        BaseMediaEntity.VideoEntity video = null;
        // Only the first video is used. A post with no videos passes null and gets the fixed
        // placeholder height.
        if (!ListUtils.isEmpty(entity.videos)) {
            video = entity.videos.get(0);
        }
        bindThumb(holder.thumbImage, video);
        ImageLoader.loadImage(holder.portraitImage, entity.userHeadUrl);
        holder.descText.setText(entity.contentWithoutPics);
        holder.nameText.setText(entity.nickName);
        bindLikeCount(holder, entity);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the position at click time, so a card whose item moved after binding still
                // reports where it now sits.
                int position = holder.getLayoutPosition();
                listener.onItemClick(holder.itemView, position);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                int position = holder.getLayoutPosition();
                listener.onItemLongClick(holder.itemView, position);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    private void bindLikeCount(VideoViewHolder holder, CommListEntity entity) {
        // Zero or negative counts hide the label rather than showing a number.
        if (entity.thumbsUpCountForRoot <= 0) {
            holder.likeText.setVisibility(View.GONE);
        } else {
            holder.likeText.setVisibility(View.VISIBLE);
            holder.likeText.setText(entity.getThumbsUpCountForRootText());
        }
    }

    private void bindThumb(final SimpleDraweeView thumb, BaseMediaEntity.VideoEntity video) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        // Without a video, the thumbnail gets a fixed 200 dp height and is loaded with a null
        // address.
        if (video == null) {
            lp.height = ScreenUtils.dpToPx(200);
            thumb.setLayoutParams(lp);
            ImageLoader.loadImage(thumb, null);
            return;
        }
        int width = video.width;
        int height = video.height;
        // Half the screen width less one spacing, matching the single spacing the decoration puts
        // on the inner side of each column.
        lp.width = DailyNew.displayMetrics.widthPixels / 2 - getThumbSpacing();
        // Example: a 538 px width and a 720x1280 video give 538 * 1280 / 720 = 956 px, with
        // integer division dropping the fraction.
        if (width > 0 && height > 0) {
            lp.height = lp.width * height / width;
        } else {
            // WRAP_CONTENT marks the height as unknown, and the listener below checks for exactly
            // this value.
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        thumb.setLayoutParams(lp);
        ImageLoader.bindController(video.thumbPic, thumb, true, new com.facebook.drawee.controller.BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                ViewGroup.LayoutParams lp = thumb.getLayoutParams();
                if (lp == null) {
                    return;
                }
                // 尺寸未知时按图片实际宽高比设置高度
                if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    ImageInfo info = ((ImageInfo) imageInfo);
                    // Example: a decoded 400x300 image on a 538 px wide thumbnail gives 538 * 300
                    // / 400 = 403 px.
                    lp.height = lp.width * info.getHeight() / info.getWidth();
                    thumb.setLayoutParams(lp);
                }
            }
        });
    }

    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Every card gets a 1 dp gap above it.
            outRect.top = ScreenUtils.dpToPx(1);
            // Span 0 is the left column and gets its gap on the right. The other column gets it on
            // the left, so the two gaps meet between the columns.
            if (((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() == 0) {
                outRect.left = 0;
                outRect.right = getThumbSpacing();
            } else {
                outRect.left = getThumbSpacing();
                outRect.right = 0;
            }
            // Example: with 10 items, positions 8 and 9 meet this condition.
            if (parent.getChildAdapterPosition(view) >= parent.getAdapter().getItemCount() - 2) {
                // 最后两个item需要设置与RecyclerView底部的距离
                outRect.bottom = getThumbSpacing();
            } else {
                // 不是最后两个item的话，Bottom为0
                outRect.bottom = 0;
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * 0.7 dp in pixels, shared by the card width and the decoration so that both agree.
     */
    private static int getThumbSpacing() {
        return ScreenUtils.dpToPx(0.7f);
    }

    /**
     * Child views of one card, looked up once when the holder is created.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbImage;
        SimpleDraweeView portraitImage;
        TextView nameText;
        TextView descText;
        TextView likeText;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbImage = (SimpleDraweeView) itemView.findViewById(R.id.thumb_img);
            portraitImage = (SimpleDraweeView) itemView.findViewById(R.id.portrait_img);
            descText = (TextView) itemView.findViewById(R.id.desc_text);
            likeText = (TextView) itemView.findViewById(R.id.like_txt);
            nameText = (TextView) itemView.findViewById(R.id.name_txt);
        }
    }
}
