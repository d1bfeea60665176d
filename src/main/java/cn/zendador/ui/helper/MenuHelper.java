/*
 * Turns post detail data into views and records: recommendation and ad rows, a four-slot strip of
 * favorite-folder previews, a fixed action menu, and play log entries. Everything is static and
 * stateless except the recommendation layout's tag, which holds the last bound list. A repeated
 * call with the same list instance therefore leaves the rows untouched. Clicked rows leave the
 * screen through ACTION_VIEW intents or the favorites navigator.
 */
package cn.zendador.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.view.ad.RecommAdView;
import cn.j.guang.ui.view.post.EmojiTextView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.RecordClickEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.post.PostDetailEntity.FolderFavEntity;
import cn.j.hers.business.model.post.PostDetailEntity.FolderFavEntity.FavoriteFolder;
import cn.j.hers.business.model.post.PostDetailEntity.FolderFavEntity.FavoriteFolder.FavoriteImg;
import cn.j.hers.business.model.post.PostDetailRootEntity;
import cn.j.hers.business.model.post.PostDetialMenuEntity;
import cn.j.hers.business.model.user.User;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class MenuHelper {

    /**
     * 更新推荐数据
     */
    public static void addRecommendViews(final Context context, LinearLayout layout, List<PostDetailEntity.RecommendEntity> list) {
        // Returns without touching anything when layout is null; a null or empty list still clears
        // the rows further down.
        if (layout == null) {
            return;
        }
        // The tag caches the list bound last. When the tag is null or a list, the same list
        // instance returns early and a different one is stored. A tag of any other type is left in
        // place and the rows are always rebuilt.
        Object tag = layout.getTag();
        if (tag == null || tag instanceof List<?>) {
            if (tag == list) {
                return;
            } else {
                layout.setTag(list);
            }
        }
        // Old rows are dropped before the empty check, so an empty or null list leaves the layout
        // blank.
        layout.removeAllViews();
        if (ListUtils.isEmpty(list)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every row, ad or not, gets full width and a fixed height of 80dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(80.0F));
        int size = list.size();
        for (int i = 0; i < size; i++) {
            final PostDetailEntity.RecommendEntity item = list.get(i);
            // Ad rows are still added when they carry no native ad; they are only hidden with GONE
            // so they take no space.
            if (item.isAd()) {
                RecommAdView itemView = (RecommAdView) inflater.inflate(R.layout.recomm_ad_view, null);
                if (null != item.getNativeAd()) {
                    itemView.setNativeAd(item);
                } else {
                    itemView.setVisibility(View.GONE);
                }
                layout.addView(itemView, params);
            } else {
                View itemView = inflater.inflate(R.layout.post_detail_item_recommend, null);
                EmojiTextView tvContent = (EmojiTextView) itemView.findViewById(R.id.tv_content);
                ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_media_icon);
                SimpleDraweeView ivImg = (SimpleDraweeView) itemView.findViewById(R.id.iv_img);
                ViewGroup parent = (ViewGroup) ivImg.getParent();
                tvContent.setText(item.content);
                // The media icon shows for any nonzero subTypeId.
                if (item.subTypeId == 0) {
                    ivIcon.setVisibility(View.GONE);
                } else {
                    ivIcon.setVisibility(View.VISIBLE);
                }
                // A non-empty img url is loaded. Otherwise subTypeId 2 gets a bundled default
                // drawable, and any other case hides the image's parent, removing the whole image
                // area rather than just the view. Example: img null and subTypeId 1 gives a
                // text-only row.
                if (item.img != null && !TextUtils.isEmpty(item.img.url)) {
                    ivImg.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(ivImg, item.img.url);
                } else {
                    if (item.subTypeId == 2) {
                        ivImg.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(ivImg, FileUtils.getDrawableUri(R.drawable.record_default_bg_show));
                    } else {
                        parent.setVisibility(View.GONE);
                    }
                }
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // schemaUri is parsed as is and opened by whatever activity handles
                        // ACTION_VIEW, with the fixed request_from extra attached.
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(item.schemaUri));
                        intent.putExtra("request_from", "post_content_recommend");
                        context.startActivity(intent);
                    }
                });
                layout.addView(itemView, params);
            }
        }
    }

    /**
     * Fills container with exactly four equal-weight slots of folder previews and shows the folder
     * count. A null container, folderEntity or folder list skips everything, including the count.
     * favCountTextView is not checked and must be non-null, and context must be an Activity
     * because the click handler casts it.
     */
    public static void bindFavoriteFolders(final Context context, LinearLayout container, TextView favCountTextView, FolderFavEntity folderEntity) {
        if (container == null || folderEntity == null || folderEntity.favoriteFolders == null) {
            return;
        }
        int favCount = folderEntity.favoriteFolderCount;
        // Counts above 99 are capped: 150 shows "99+", 42 shows "42".
        favCountTextView.setText(favCount > 99 ? "99+" : favCount + "");
        List<FolderFavEntity.FavoriteFolder> favoriteFolders = folderEntity.favoriteFolders;
        int childCount = 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        container.removeAllViews();
        for (int index = 0; index < childCount; index++) {
            View childView = LayoutInflater.from(context).inflate(R.layout.post_detail_item_fav, null);
            container.addView(childView, params);
            // Slots past the last folder are inflated but made INVISIBLE rather than GONE, so with
            // two folders the two shown ones still take a quarter of the width each.
            if (index >= favoriteFolders.size()) {
                childView.setVisibility(View.INVISIBLE);
                continue;
            }
            final FavoriteFolder favoriteFolder = favoriteFolders.get(index);
            // Each folder shows up to four previews, read by position through getFavoriteImage;
            // posts must not be null.
            List<FolderFavEntity.FavoriteFolder.FavoriteImg> favoriteImgs = favoriteFolder.posts;
            SimpleDraweeView img_1 = (SimpleDraweeView) childView.findViewById(R.id.iv_img_1);
            SimpleDraweeView img_2 = (SimpleDraweeView) childView.findViewById(R.id.iv_img_2);
            SimpleDraweeView img_3 = (SimpleDraweeView) childView.findViewById(R.id.iv_img_3);
            SimpleDraweeView img_4 = (SimpleDraweeView) childView.findViewById(R.id.iv_img_4);
            TextView text_1 = (TextView) childView.findViewById(R.id.tv_text_1);
            TextView text_2 = (TextView) childView.findViewById(R.id.tv_text_2);
            TextView text_3 = (TextView) childView.findViewById(R.id.tv_text_3);
            TextView text_4 = (TextView) childView.findViewById(R.id.tv_text_4);
            FavoriteImg favImg_1 = getFavoriteImage(0, favoriteImgs);
            FavoriteImg favImg_2 = getFavoriteImage(1, favoriteImgs);
            FavoriteImg favImg_3 = getFavoriteImage(2, favoriteImgs);
            FavoriteImg favImg_4 = getFavoriteImage(3, favoriteImgs);
            // A preview with a picture URL shows the image; only when the URL is empty does its
            // text fill the matching text view. Missing previews leave both views as inflated.
            if (favImg_1 != null) {
                if (!TextUtils.isEmpty(favImg_1.pictureUrl)) {
                    ImageLoader.loadImage(img_1, favImg_1.pictureUrl);
                } else if (!TextUtils.isEmpty(favImg_1.text)) {
                    text_1.setText(favImg_1.text);
                }
            }
            if (favImg_2 != null) {
                if (!TextUtils.isEmpty(favImg_2.pictureUrl)) {
                    ImageLoader.loadImage(img_2, favImg_2.pictureUrl);
                } else if (!TextUtils.isEmpty(favImg_2.text)) {
                    text_2.setText(favImg_2.text);
                }
            }
            if (favImg_3 != null) {
                if (!TextUtils.isEmpty(favImg_3.pictureUrl)) {
                    ImageLoader.loadImage(img_3, favImg_3.pictureUrl);
                } else if (!TextUtils.isEmpty(favImg_3.text)) {
                    text_3.setText(favImg_3.text);
                }
            }
            if (favImg_4 != null) {
                if (!TextUtils.isEmpty(favImg_4.pictureUrl)) {
                    ImageLoader.loadImage(img_4, favImg_4.pictureUrl);
                } else if (!TextUtils.isEmpty(favImg_4.text)) {
                    text_4.setText(favImg_4.text);
                }
            }

            childView.findViewById(R.id.fav_layout).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the folder's post list for a result, which is delivered back to the
                    // calling Activity.
                    MineNavigator.getInstance().openFavoritePostsForResult((Activity) context, favoriteFolder.favoriteFolderId,
                            "post", 0);
                }
            });
        }
    }

    /**
     * Returns the item at index, or null when the list is shorter; index must be non-negative and
     * the list non-null.
     */
    public static FavoriteImg getFavoriteImage(int index, List<FavoriteImg> favoriteImgs) {
        return index >= favoriteImgs.size() ? null : favoriteImgs.get(index);
    }

    /**
     * 获取数据
     */
    public static List<PostDetialMenuEntity> buildPostMenu(Context context) {
        // Always returns four enabled entries in fixed order: fav, flower, order, jubao. Callers
        // relying on positions depend on this order.
        List<PostDetialMenuEntity> menuItems = new ArrayList<PostDetialMenuEntity>();
        PostDetialMenuEntity fav = new PostDetialMenuEntity(PostDetialMenuEntity.MENU_ID_FAV, context.getString(R.string.postdetial_menu_fav), PostDetialMenuEntity.MENU_STATUS_ENABLE,
                R.drawable.ltj_tzxq_xihuan);
        PostDetialMenuEntity flower = new PostDetialMenuEntity(PostDetialMenuEntity.MENU_ID_FLOWER, context.getString(R.string.post_item_bigbtn_Flower),
                PostDetialMenuEntity.MENU_STATUS_ENABLE, R.drawable.ltj_tzxq_songhua);
        PostDetialMenuEntity order = new PostDetialMenuEntity(PostDetialMenuEntity.MENU_ID_ORDER, context.getString(R.string.post_detail_reply_tab_desc),
                PostDetialMenuEntity.MENU_STATUS_ENABLE, R.drawable.ltj_tzxq_dh_dxxz);
        PostDetialMenuEntity jubao = new PostDetialMenuEntity(PostDetialMenuEntity.MENU_ID_JUBAO, context.getString(R.string.postdetial_menu_jubao),
                PostDetialMenuEntity.MENU_STATUS_ENABLE, R.drawable.ltj_tzxq_jubao);
        menuItems.add(fav);
        menuItems.add(flower);
        menuItems.add(order);
        menuItems.add(jubao);
        return menuItems;
    }
    
    /**
     * 播放日志
     */
    public static RecordClickEntity buildPlayRecord(String click_type,PostDetailRootEntity entity,String click_page) {
    	// Returns null for a null entity. Otherwise it returns a play record keyed by the post id,
    	// with an empty user id when the post has no user.
    	RecordClickEntity record=null;
    	if (entity == null) {
            return record;
        }
    	record=new RecordClickEntity("play", "-10012", click_type, String.valueOf(entity.id), "","post",click_page,entity.user != null ? String.valueOf(entity.user.id) : "");
    	return record;
    }

    /**
     * Builds the same record as buildPlayRecord except for the second constructor argument.
     */
    public static RecordClickEntity buildPlayRecordAlt(String click_type,PostDetailRootEntity entity,String click_page) {
        RecordClickEntity record=null;
        if (entity == null) {
            return record;
        }
        record=new RecordClickEntity("play", "-10011", click_type, String.valueOf(entity.id), "","post",click_page,entity.user != null ? String.valueOf(entity.user.id) : "");
        return record;
    }
    
}
