/*
 * Shows filter previews in a RecyclerView, each item with a preview image, a title and a border
 * that marks whether it is selected. Clicks are caught by each view holder and passed, as the view
 * and its adapter position, to an ItemClickCallback set through setListener. The selection state
 * is read from each LvjingPerformance's isSeleted flag when an item is bound; this adapter never
 * changes it.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.guang.ui.model.LvjingPerformance;

import cn.zendador.ui.helper.RecyclerItemClickListener.ItemClickCallback;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Null until setListener is called; clicks made before then are ignored.
     */
    private ItemClickCallback listener;
    private Context context;
    private ArrayList<LvjingPerformance> items;

    /**
     * The list is kept by reference, so changes made by the caller show up after the RecyclerView
     * is notified.
     */
    public FilterAdapter(Context context, ArrayList<LvjingPerformance> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tiktok_lvjing, parent, false);
        return new LvjingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LvjingPerformance item = items.get(position);
        LvjingViewHolder tiezhiViewHolder = (LvjingViewHolder) holder;
        //滤镜预览图
        String preUrl = item.picUrl;
        ImageLoader.loadImage(tiezhiViewHolder.image, preUrl);
        //标题
        tiezhiViewHolder.titleText.setText(item.title);
        // Selection is shown only by switching the background drawable between a red stroke and a
        // transparent stroke.
        if (item.isSeleted) {
            tiezhiViewHolder.background.setBackgroundResource(R.drawable.shape_red_stroke_radius);
        } else {
            tiezhiViewHolder.background.setBackgroundResource(R.drawable.shape_trans_stroke_radius);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Can be called at any time, because each click reads the field at that moment.
     */
    public void setListener(ItemClickCallback listener) {
        this.listener = listener;
    }

    /**
     * Non-static so that onClick can reach the adapter's listener field.
     */
    private class LvjingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView image;
        private final LinearLayout background;
        public TextView titleText;

        public LvjingViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_lvjing_img);
            background = itemView.findViewById(R.id.item_lvjing_ll);
            titleText = itemView.findViewById(R.id.item_lvjing_mame);

            // The whole item view is the click target, registered once per holder, not on each
            // bind.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION when the holder is no longer
            // bound, and that value is passed to the listener unchanged.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
}
