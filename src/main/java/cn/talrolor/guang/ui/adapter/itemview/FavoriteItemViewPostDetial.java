/*
 * Shows a preview of one favorites folder as up to five post slots, the first large and the rest
 * small, each showing either a picture or a line of text. The constructor inflates the layout, and
 * setItemView collects the five text views, image views and slot containers into parallel lists in
 * slot order. bindData, reached directly or through setData, first sizes the slots from the screen
 * width. It then fills them from the entity's post list and hides any slot left over.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.FavoriteListEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteItemViewPostDetial extends LinearLayout {
    private List<TextView> textViews = new ArrayList<TextView>(5);
    private List<SimpleDraweeView> imageViews = new ArrayList<SimpleDraweeView>(5);
    private List<RelativeLayout> layouts = new ArrayList<RelativeLayout>(5);
    private TextView titleText;
    private TextView postCountText;
    private ImageView privateIcon;

    /**
     * 构造函数
     * 
     * @param context
     * @param attrs
     */
    public FavoriteItemViewPostDetial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        // setItemView appends to the lists, so they hold exactly five entries each only while it
        // runs once per view, as it does here from the constructor.
        View child = LayoutInflater.from(getContext()).inflate(R.layout.fragment_favourites_detail, null);
        addView(child);
        setItemView(child);
    }

    public void setData(FavoriteItemEntity item) {
        bindData(getContext(), item);
    }
    
    public void setItemView(View view) {
    	this.textViews.add(((TextView) view.findViewById(R.id.fav_content_txt_first)));
        this.textViews.add(((TextView) view.findViewById(R.id.fav_content_txt_second)));
        this.textViews.add(((TextView) view.findViewById(R.id.fav_content_txt_third)));
        this.textViews.add(((TextView) view.findViewById(R.id.fav_content_txt_fourth)));
        this.textViews.add(((TextView) view.findViewById(R.id.fav_content_txt_fifth)));
        
        this.imageViews.add(((SimpleDraweeView) view.findViewById(R.id.fav_content_img_first)));
        this.imageViews.add(((SimpleDraweeView) view.findViewById(R.id.fav_content_img_second)));
        this.imageViews.add(((SimpleDraweeView) view.findViewById(R.id.fav_content_img_third)));
        this.imageViews.add(((SimpleDraweeView) view.findViewById(R.id.fav_content_img_fourth)));
        this.imageViews.add(((SimpleDraweeView) view.findViewById(R.id.fav_content_img_fifth)));
        
        this.layouts.add(((RelativeLayout) view.findViewById(R.id.fav_content_first)));
        this.layouts.add(((RelativeLayout) view.findViewById(R.id.fav_content_second)));
        this.layouts.add(((RelativeLayout) view.findViewById(R.id.fav_content_third)));
        this.layouts.add(((RelativeLayout) view.findViewById(R.id.fav_content_fourth)));
        this.layouts.add(((RelativeLayout) view.findViewById(R.id.fav_content_fifth)));
        
        this.titleText = ((TextView) view.findViewById(R.id.fav_title));
        this.postCountText = ((TextView) view.findViewById(R.id.fav_post_count));
        this.privateIcon = ((ImageView) view.findViewById(R.id.fav_private));
    }
    
    public void bindData(Context context, FavoriteItemEntity data) {
    	layoutItems(context);
        // The text and image lists are read pairwise by index below, so they must have the same
        // length. With the five pairs added by setItemView, loop is 5.
        if (textViews.size() != imageViews.size()) {
            throw new ArrayIndexOutOfBoundsException();
        }

        int loop = textViews.size();

        // With no posts, every text and image view is hidden, and the slot containers keep the
        // sizes set by layoutItems.
        if (data.isPostEmpty()) {
            for (int i = 0; i < loop; i++) {
                textViews.get(i).setVisibility(View.GONE);
                imageViews.get(i).setVisibility(View.GONE);
            }
            return;
        } 
        
        List<FavoriteListEntity.FavotiteItemEntity> favItems = data.getPostList();
        //如果大于5个取前五个
        if (favItems.size() > loop) {
        	// A post list longer than the five slots is cut to its first five. A shorter list
        	// leaves its tail slots to the hiding loop further down.
        	favItems = favItems.subList(0, loop);
        }
        
        int i;
        for (i = 0; i < favItems.size(); i++) {
            TextView tv = textViews.get(i);
            SimpleDraweeView iv = imageViews.get(i);
            
            FavoriteListEntity.FavotiteItemEntity item = favItems.get(i);
            ImgEntity picture = item.getPicture();
            
            // A picture with a usable URL wins over text. An item with neither hides both views,
            // so nothing from an earlier bind stays visible.
            if (picture != null && !picture.isUrlInvaild()) { //如果是图片
                iv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                ImageLoader.loadImage(iv, picture.getUrl());
            } else if (!TextUtils.isEmpty(item.getText())) { //如果是文字
                iv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(item.getText());
            } else {
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);
            }
        }

        //隐藏剩下的
        for (; i < loop; i++) {
            textViews.get(i).setVisibility(View.GONE);
            imageViews.get(i).setVisibility(View.GONE);
        }
    }
    
    private void layoutItems(Context context) {
        
        float containWidth = ScreenUtils.getScreenWidth();
        ActivityUtils.getDimension(context, R.dimen.common_margin);
        ActivityUtils.dipToPx(context, 4.0f);
        
        // The large side is half of the screen width minus 73dp. For example, on a 1080-pixel
        // screen where dpToPx(73f) is 219, it is 861 / 2 = 430 after integer division.
        int largeImageWidth = (int) (containWidth - ScreenUtils.dpToPx(73f)) / 2;
        
        // Two small slots plus a 3dp gap come to about one large side. Continuing the example with
        // dpToPx(3f) = 9, the small side is (430 - 9) / 2 = 210.
        int smallImageWidth = (largeImageWidth - ScreenUtils.dpToPx(3f)) / 2;
        
        
        //设置布局参数
        for (RelativeLayout layout : this.layouts) {
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            // Slots are told apart by view id. Only the first slot is made square at the large
            // size, and the other four are square at the small size.
            if (R.id.fav_content_first == layout.getId()) {
            	
                lp.height = largeImageWidth;
                lp.width = largeImageWidth;
            } else {
                lp.width = smallImageWidth;
                lp.height = smallImageWidth;
            }
        }
    }
}
