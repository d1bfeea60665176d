/*
 * Row for a group search result: bind shows the group title with matched ranges colored, a reply
 * count after a fixed label, and loads a picture and the group icon into two image views.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.search.SearchGroupEntity;
import cn.j.hers.business.model.search.SearchPostEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SearchGroupItemView extends BaseItemView2<SearchGroupEntity> {

    private SimpleDraweeView iconView;
    private SimpleDraweeView imageView;
    private TextView postNumText;
    private TextView groupNameText;

    public SearchGroupItemView(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_group;
    }

    @Override
    public void initViews(View view) {
        iconView = findView(view, R.id.iv_icon);
        imageView = findView(view, R.id.iv_image);
        postNumText = findView(view, R.id.tv_post_num);
        groupNameText = findView(view, R.id.tv_group_name);
    }

    public void bind(SearchGroupEntity entity) {
        groupNameText.setText(getHighlightTitle(entity));
        postNumText.setText("今日  " + entity.nReplies);
        loadImage(imageView, entity.picUrl);
        loadImage(iconView, entity.groupIcon.url);
    }
    public SpannableStringBuilder getHighlightTitle(SearchGroupEntity entity) {
        try{
            // Only the first highlighter's matchers are used; a null or empty searchHighlighters
            // list throws here and falls to the plain-title branch.
            ArrayList<SearchPostEntity.HighLightMatchers> highLightMatchers = entity.searchHighlighters.get(0).highlightMatchers;
            return highlight(entity.title, highLightMatchers);
        }catch (Exception e){
            // A null title is replaced with an empty string and written back into the entity, so
            // later reads of entity.title see the empty string too.
            entity.title = entity.title == null ? "" : entity.title;
            return new SpannableStringBuilder(entity.title);
        }
    }
}
