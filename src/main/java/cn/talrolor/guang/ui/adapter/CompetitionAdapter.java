/*
 * Shows a list of CompetEntity items two per row, so row N shows entries 2N and 2N+1. initItemView
 * fills a ViewHolder for a newly inflated row and stores it in the view's tag. prepareRecycledView
 * reads that tag back from a reused row. Either one leaves the holder in a field that bindItem
 * then reads. Each half sizes its media view to a square of itemWidth, shows the like count, and
 * forwards taps on its layout to the registered OnLikeClickListener.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.group.CompetitionMultiMediaView;
import cn.j.hers.business.model.post.CompetEntity;

import java.util.List;

public class CompetitionAdapter extends BaseListAdapter<CompetEntity> {
    private List<CompetEntity> entities;
    /**
     * Width of one square cell: the screen width minus dpToPx(30), halved. For example, a 1080 px
     * screen where dpToPx(30) gives 90 yields (1080 - 90) / 2 = 495.
     */
    private int itemWidth;

    /**
     * Holder of the row being bound. bindItem uses whatever initItemView or prepareRecycledView
     * stored last, so one of them must run for the same view just before it.
     */
    private ViewHolder holder;
    private OnLikeClickListener likeListener;

    public CompetitionAdapter(Context context, List<CompetEntity> entities) {
        super(context, entities);
        this.entities = entities;
        itemWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(30.0F)) / 2.0F);
    }

    public void setOnLikeClickListener(OnLikeClickListener l){
        this.likeListener = l;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        return inflater.inflate(R.layout.adapter_entry_item, null);
    }

    // 每行展示两个条目
    @Override
    public int getCount() {
        if(entities == null){
            return 0;
        }
        // Rounds up so an odd last entry still gets a row: 4 entries give 2 rows and 5 entries
        // give 3.
        if(entities.size()%2 == 0){
            return entities.size()/2;
        } else{
            return entities.size()/2+1;
        }
    }

    @Override
    protected void initItemView(View convertView, final int position) {
        holder = new ViewHolder();
        holder.leftImage = (CompetitionMultiMediaView) convertView.findViewById(R.id.img_left);
        holder.leftLikeText = (TextView) convertView.findViewById(R.id.tv_left);
        holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.layout_left);
        holder.rightImage = (CompetitionMultiMediaView) convertView.findViewById(R.id.img_right);
        holder.rightLikeText = (TextView) convertView.findViewById(R.id.tv_right);
        holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);

        convertView.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View view) {
        holder = (ViewHolder) view.getTag();
    }

    @Override
    protected void bindItem(final CompetEntity item, final int position, int type) {
        // The pair is found from the row position, not from the item argument: row 2 reads entries
        // 4 and 5.
        CompetEntity leftItem = entities.get(2*position);
        bindLeft(holder, leftItem);

        int nextIndex = 2*position+1;
        if(nextIndex < entities.size()){
            holder.rightLayout.setVisibility(View.VISIBLE);
            CompetEntity rightItem = entities.get(nextIndex);
            bindRight(holder, rightItem);
        } else{
            // INVISIBLE rather than GONE keeps the empty right slot's space, so a lone last entry
            // stays in the left column at the same width.
            holder.rightLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void bindLeft(ViewHolder holder, final CompetEntity item){
        holder.leftImage.bindCompetition(item, itemWidth);
        // Width and height both get itemWidth, so the media view is square whatever the entity
        // holds.
        holder.leftImage.getLayoutParams().width = itemWidth;
        holder.leftImage.getLayoutParams().height = itemWidth;
        holder.leftLikeText.setText(String.valueOf(item.likeNum));
        // A fresh listener replaces the previous one on every bind, so a recycled row reports the
        // entity it now shows. Taps do nothing while no listener is set.
        holder.leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(likeListener != null){
                    likeListener.onLikeClick(item);
                }
            }
        });
    }

    private void bindRight(ViewHolder holder, final CompetEntity item){
        holder.rightImage.bindCompetition(item, itemWidth);
        holder.rightImage.getLayoutParams().width = itemWidth;
        holder.rightImage.getLayoutParams().height = itemWidth;
        holder.rightLikeText.setText(String.valueOf(item.likeNum));
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(likeListener != null){
                    likeListener.onLikeClick(item);
                }
            }
        });
    }

    private static class ViewHolder {
        CompetitionMultiMediaView leftImage;
        TextView leftLikeText;
        LinearLayout leftLayout;
        CompetitionMultiMediaView rightImage;
        TextView rightLikeText;
        LinearLayout rightLayout;
    }

    public interface OnLikeClickListener<T> {
        void onLikeClick(T item);
    }
}
