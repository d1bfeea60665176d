/*
 * Fills a favorited-post row with up to three square picture thumbnails taken from the item's
 * picture list. bindData hands off to bindPictures, which clears and rebuilds picLayout on each
 * call, so initViews must have cached picLayout first. An empty or missing list hides the strip.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.image.CountedImageView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.fav.FavotitePostItemEntity;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class FavPostItemView extends BaseItemView<FavotitePostItemEntity> {
    private LinearLayout picLayout;

    @Override
    public View createView(LayoutInflater inflater, int flag) {
        return inflater.inflate(R.layout.item_fav_post_list, null);
    }

    @Override
    public void initViews(View view, int type) {
        picLayout = (LinearLayout) view.findViewById(R.id.pic_layout);
    }

    @Override
    public void bindData(Context context, FavotitePostItemEntity item, int position, int viewType) {
        bindPictures(context, item);
    }

    private void bindPictures(Context context, FavotitePostItemEntity item) {
        List<ImgEntity> list = item.getPictureList();

        if (StringFormatUtils.isListEmpty(list)) {
            picLayout.setVisibility(View.GONE);
            return;
        }

        picLayout.setVisibility(View.VISIBLE);
        // Clearing first stops thumbnails from a previous item piling up in a reused row.
        picLayout.removeAllViews();
        // The tiles split the screen width minus 60dp into three; if the screen is 1080px and 60dp
        // comes to 180px, each tile is 900 / 3 = 300px square.
        int sc = (int) ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(60.0f);
        int width = sc / 3;
        int count = list.size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(ScreenUtils.dp2px(2.0f), 0, ScreenUtils.dp2px(8.0f), 0);
        SimpleDraweeView draweeView;
        // Null entries and entries with an empty URL are skipped but still use up their index, so
        // if entry 0 is null only indexes 1 and 2 are drawn. Indexes 0 and 1 get plain image views
        // and index 2 gets a CountedImageView labelled with count. That count is the list size,
        // skipped entries included, and later entries add nothing.
        for (int i = 0; i < count; i++) {
            ImgEntity entity = list.get(i);
            if (entity == null || TextUtils.isEmpty(entity.getUrl())) {
                continue;
            }
            String url = entity.getUrl();
            String urlType = entity.getType();
            if (i < 2) {
                GenericDraweeHierarchy abstractDraweeControllerBuilder = ImageLoader.buildDefaultHierarchy(context);
                draweeView = new SimpleDraweeView(context, abstractDraweeControllerBuilder);
                draweeView.setLayoutParams(params);
                ImageLoader.loadImage(draweeView, url, urlType);
                picLayout.addView(draweeView);
            } else if (i == 2) {
                CountedImageView countedImageView = new CountedImageView(context);
                countedImageView.setLayoutParams(params);
                countedImageView.setText(count);
                GenericDraweeHierarchy abstractDraweeControllerBuilder = ImageLoader.buildDefaultHierarchy(context);
                countedImageView.setHierarchy(abstractDraweeControllerBuilder);
                countedImageView.loadImage(url, urlType);
                picLayout.addView(countedImageView);
            }
        }
    }
}
