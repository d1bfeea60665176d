/*
 * Fills one favourite-folder card with its name, post count, privacy mark and up to five preview
 * slots, each showing either an image or a text snippet. The slot views are gathered once in
 * initViews into three lists that share index order (first to fifth), and bindData reads those
 * lists by index. Each bind first resizes the slot layouts from the screen width, then sets the
 * header fields, then fills slots from the folder's post list and hides the slots it leaves
 * unused.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.FavoriteListEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFolderItemView extends BaseItemView<FavoriteItemEntity> {

    @Override
    public View createView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.fragment_favourites, null);
    }

    private TextView titleText;
    private TextView postCountText;
    private ImageView privateIcon;
    /**
     * The three lists are filled in initViews in the same first-to-fifth order, so index i in each
     * list refers to the same preview slot.
     */
    private List<TextView> textViews = new ArrayList<TextView>(5);
    private List<SimpleDraweeView> imageViews = new ArrayList<SimpleDraweeView>(5);
    private List<RelativeLayout> layouts = new ArrayList<RelativeLayout>(5);

    @Override
    public void initViews(View view, int viewType) {
        textViews.add((TextView) view.findViewById(R.id.fav_content_txt_first));
        textViews.add((TextView) view.findViewById(R.id.fav_content_txt_second));
        textViews.add((TextView) view.findViewById(R.id.fav_content_txt_third));
        textViews.add((TextView) view.findViewById(R.id.fav_content_txt_fourth));
        textViews.add((TextView) view.findViewById(R.id.fav_content_txt_fifth));


        imageViews.add((SimpleDraweeView) view.findViewById(R.id.fav_content_img_first));
        imageViews.add((SimpleDraweeView) view.findViewById(R.id.fav_content_img_second));
        imageViews.add((SimpleDraweeView) view.findViewById(R.id.fav_content_img_third));
        imageViews.add((SimpleDraweeView) view.findViewById(R.id.fav_content_img_fourth));
        imageViews.add((SimpleDraweeView) view.findViewById(R.id.fav_content_img_fifth));

        layouts.add((RelativeLayout) view.findViewById(R.id.fav_content_first));
        layouts.add((RelativeLayout) view.findViewById(R.id.fav_content_second));
        layouts.add((RelativeLayout) view.findViewById(R.id.fav_content_third));
        layouts.add((RelativeLayout) view.findViewById(R.id.fav_content_fourth));
        layouts.add((RelativeLayout) view.findViewById(R.id.fav_content_fifth));

        titleText = (TextView) view.findViewById(R.id.fav_title);
        postCountText = (TextView) view.findViewById(R.id.fav_post_count);
        privateIcon = (ImageView) view.findViewById(R.id.fav_private);
    }

    @Override
    public void bindData(Context context, FavoriteItemEntity entity, int position, int viewType) {
        // Sizes are recomputed on every bind from the current screen width, so the slot dimensions
        // never depend on which card a recycled view showed before.
        adjustLayoutSize(context);
        String title = entity.getFavoriteFolderName();
        titleText.setText(title == null ? "" : title);
        String postCount = String.format(ActivityUtils.getString(context, R.string.fav_item_totalpostcount), entity.getTotalPostCount());
        postCountText.setText(postCount);
        privateIcon.setVisibility(entity.isPrivacy() ? View.VISIBLE : View.GONE);

        // bindData pairs textViews.get(i) with imageViews.get(i), so both lists must have the same
        // length; the layouts list is not part of this check.
        if(textViews.size() !=  imageViews.size())
            throw new ArrayIndexOutOfBoundsException();
            int listSize = textViews.size();
            // A folder with no posts hides every image and text slot and skips the fill loops.
            if (entity.isPostEmpty()) {
                for (int i = 0; i < listSize; i++) {
                    textViews.get(i).setVisibility(View.GONE);
                    imageViews.get(i).setVisibility(View.GONE);
                }
                return;
            }
            List<FavoriteListEntity.FavotiteItemEntity> postList = entity.getPostList();

            // At most listSize (five) posts are shown; with eight posts only the first five are
            // bound.
            if (postList.size() > listSize) {
                postList = postList.subList(0, listSize);
            }

            int i = -1;
            for (i = 0; i < postList.size(); i++) {
                TextView textView = textViews.get(i);
                SimpleDraweeView simpleDraweeView = imageViews.get(i);
                FavoriteListEntity.FavotiteItemEntity item = postList.get(i);

                ImgEntity imgEntity = item.getPicture();
                // An image with a usable URL wins over text; a post with neither hides both views,
                // leaving that slot blank.
                if (imgEntity != null && !imgEntity.isUrlInvaild()) {
                    simpleDraweeView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    ImageLoader.loadImage(simpleDraweeView, imgEntity.getUrl());
                } else if(!TextUtils.isEmpty(item.getText())){
                    simpleDraweeView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(item.getText());
                }else {
                    textView.setVisibility(View.GONE);
                    simpleDraweeView.setVisibility(View.GONE);
                }
            }

            // After the fill loop i equals postList.size(), so this loop hides only the unused
            // slots; for example with two posts, slots 2, 3 and 4 are hidden.
            for (i = i++; i < listSize; i++) {
                textViews.get(i).setVisibility(View.GONE);
                imageViews.get(i).setVisibility(View.GONE);
            }
    }

    /**
     * 设置layout 的高度和宽度
     *
     * @param context
     */
    private void adjustLayoutSize(Context context) {
        float screenWidth = ScreenUtils.getScreenWidth();
        float margin = ActivityUtils.getDimension(context,R.dimen.common_margin);
        float spacing = ActivityUtils.dip2px(context,4.0F);
        float doubleMargin = margin*2.0F;

        // The cast applies before the division by 2, so the result is integer-truncated. Example:
        // width 1080, margin 30, spacing 12 gives (int)(1080 - 72) / 2 = 504.
        int firstLength = (int) (screenWidth - (doubleMargin + spacing)) / 2;
        // Uses what is left after the first tile: with the numbers above, (int)(1080 - (60 + 24 +
        // 504)) / 2 = 246.
        int otherLength = (int) (screenWidth - (doubleMargin + spacing*2.0F + firstLength)) / 2;

        for(RelativeLayout item: layouts){
            ViewGroup.LayoutParams layoutParams  = item.getLayoutParams();
            // The first slot becomes a large square and every other slot a smaller square; the
            // LayoutParams objects are changed in place.
            if(R.id.fav_content_first == item.getId()){
                layoutParams.height = firstLength;
                layoutParams.width = firstLength;
            }else{
                layoutParams.width = otherLength;
                layoutParams.height = otherLength;
            }
        }

    }





}
