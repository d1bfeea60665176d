/*
 * A RecyclerView adapter that shows each LvjingPerformance as an image loaded from its picUrl and
 * a title, with a background colour marking entries whose isSeleted flag is set. The mode given to
 * the constructor picks one row layout for the whole adapter, and the viewType argument is
 * ignored. Each holder sends row clicks to the optional callback along with the adapter position.
 * The items list is kept by reference, so callers change it and notify the adapter themselves.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.zendador.ui.helper.RecyclerItemClickListener;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class LvjingAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<LvjingPerformance> items;
    private RecyclerItemClickListener.ItemClickCallback listener;
    /**
     * Fixed at construction, so all rows share one layout.
     */
    private int mode;

    public LvjingAdapter(Context context, ArrayList<LvjingPerformance> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // mode 2 shows the watermark item layout
        if (mode == LvjingImageEntity.TYPE_SHUIYIN) {
            // Both layouts must contain item_lvjing_img and item_lvjing_mame, because
            // ItemViewHolder looks up those ids whichever one was inflated.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shuiyin, parent, false);
        }else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lvjing, parent, false);
        }
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LvjingPerformance item = items.get(position);
        ItemViewHolder mholder = (ItemViewHolder) holder;
        String url = item.picUrl;
        ImageLoader.loadImage(mholder.image, url);
        // Concatenating with an empty string turns a null title into the text "null" instead of
        // failing.
        mholder.title.setText(item.title + "");
        // Both branches set the background because holders are recycled; a reused holder would
        // otherwise keep the selected colour from an earlier row.
        if (item.isSeleted) {
            ((ItemViewHolder) holder).image.setBackgroundResource(R.color.lvjing_option_selected_bg);
        } else {
            ((ItemViewHolder) holder).image.setBackgroundResource(R.color.transparent);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(RecyclerItemClickListener.ItemClickCallback listener){
        this.listener=listener;
    }

    /**
     * An inner class, so that onClick reads the adapter's current listener at click time and a
     * callback set after binding still receives clicks.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public SimpleDraweeView image;
        public TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.item_lvjing_img);
            title = (TextView) itemView.findViewById(R.id.item_lvjing_mame);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null){
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder whose row
                // was removed before layout, and that value is passed to the callback unchanged.
                listener.onItemClick(v , getAdapterPosition());
            }
        }
    }
}
