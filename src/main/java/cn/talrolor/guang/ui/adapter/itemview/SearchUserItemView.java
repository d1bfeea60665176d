/*
 * Row for a user search result: bind shows the nickname with matched ranges colored, loads the
 * avatar, and passes the user's labels together with the user id as text to the labels view.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.view.user.UserLabelsView;
import cn.j.hers.business.model.search.SearchPostEntity;
import cn.j.hers.business.model.search.SearchUserEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 搜索用户
 */
public class SearchUserItemView extends BaseItemView2<SearchUserEntity> {

    private UserLabelsView labelsView;
    private SimpleDraweeView avatarView;
    private TextView nickNameText;

    public SearchUserItemView(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_user;
    }

    @Override
    public void initViews(View view) {
        labelsView = findView(view, R.id.iv_icon);
        avatarView = findView(view, R.id.iv_image);
        nickNameText = findView(view, R.id.tv_user_name);
    }

    public void bind(SearchUserEntity entity) {
        nickNameText.setText(getHighlightNick(entity));
        loadImage(avatarView, entity.headUrl);
        // Appending an empty string turns the numeric id into its decimal text for the labels
        // view.
        labelsView.setLabels(entity.userLabels, entity.id + "");
    }

    public SpannableStringBuilder getHighlightNick(SearchUserEntity entity) {
        try {
            // Only the first highlighter is used; a missing or empty highlighter list lands in the
            // catch, which returns the nickname with no coloring.
            ArrayList<SearchPostEntity.HighLightMatchers> highLightMatchers = entity.searchHighlighters.get(0).highlightMatchers;
            return highlight(entity.nickName, highLightMatchers);
        } catch (Exception e) {
            return new SpannableStringBuilder(entity.nickName);
        }
    }
}
