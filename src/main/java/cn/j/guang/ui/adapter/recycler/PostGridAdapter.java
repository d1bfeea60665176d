/*
 * Binds each post of a shared list to a grid card through Holder. It shows the first picture if
 * there is one, the title (or the text without pictures), the author's nickname and the like
 * count. Click and long click are reported with the holder's position at click time.
 * GridItemDecoration adds the same spacing on all four sides of each card.
 */
package cn.j.guang.ui.adapter.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import cn.j.guang.R;
import cn.j.hers.business.model.group.CommListEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import java.util.List;

/**
 * A group's posts as grid cards (first picture, title, author, likes); the list is shared with the
 * caller, who notifies after changing it.
 */
public class PostGridAdapter extends RecyclerView.Adapter<PostGridAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final Context context;
    private final List<CommListEntity> posts;
    private OnItemClickListener itemClickListener;

    public PostGridAdapter(Context context, List<CommListEntity> posts) {
        this.context = context;
        this.posts = posts;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty grid.
        return posts == null ? 0 : posts.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_post_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        CommListEntity post = posts.get(position);
        boolean hasPic = post.picUrls != null && !post.picUrls.isEmpty();
        // A post without pictures hides the image. The previous picture of a recycled holder is
        // only hidden, not cleared.
        holder.image.setVisibility(hasPic ? View.VISIBLE : View.GONE);
        if (hasPic) {
            ImageLoader.loadImage(holder.image, post.picUrls.get(0));
        }
        // An empty title falls back to the post text without pictures.
        holder.title.setText(TextUtils.isEmpty(post.title) ? post.contentWithoutPics : post.title);
        // Without a user the author is set to empty text, so a recycled card does not show the
        // previous author.
        holder.author.setText(post.user != null ? post.user.nickName : "");
        holder.likes.setText(String.valueOf(post.thumbupCount));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time. The position passed to onBind can be out of
                // date after rows are inserted or removed without a rebind.
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the holder has been removed or its position is pending a
                // layout, so the click is dropped.
                if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemLongClick(v, pos);
                }
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title, author, likes;

        Holder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.post_grid_image);
            title = (TextView) itemView.findViewById(R.id.post_grid_title);
            author = (TextView) itemView.findViewById(R.id.post_grid_author);
            likes = (TextView) itemView.findViewById(R.id.post_grid_likes);
        }
    }

    /** Even spacing around the grid cards. */
    public static class GridItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // 4dp on each side. At density 2.0 that is 8px, so two neighbouring cards are 16px
            // apart and the outer cards are 8px from the edge.
            int space = (int) (4 * view.getResources().getDisplayMetrics().density);
            outRect.set(space, space, space, space);
        }
    }
}
