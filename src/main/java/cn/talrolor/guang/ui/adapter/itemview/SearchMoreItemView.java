/*
 * Footer row under one result type: when the entity reports more results it shows a "see more"
 * label with the type name and makes the whole row open a fresh search for that type; otherwise it
 * hides the label and removes the click.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.common.SearchActivity;
import cn.j.hers.business.model.search.SearchBarInfo;
import cn.j.hers.business.model.search.SearchResultEntity;

/**
 * hostActivity keeps the same Activity as the inherited field; the click handler uses it.
 */
public class SearchMoreItemView extends BaseItemView2<SearchResultEntity> {

    private TextView moreText;
    private Activity hostActivity;

    public SearchMoreItemView(Activity activity) {
        super(activity);
        hostActivity = activity;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_more;
    }

    @Override
    public void initViews(View view) {
        moreText = findView(view, R.id.tv_more);
    }

    public void bind(final SearchResultEntity entity) {
        if (entity.isHasMore()) {
            moreText.setVisibility(View.VISIBLE);
            moreText.setText("查看更多" + entity.getTypeName());
            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(hostActivity, SearchActivity.class);

                    // The keyword is read from the host activity's intent at click time, not at
                    // bind time; if it is empty, a valid search hint carried under
                    // "exo_search_hint" supplies the text instead, and with neither the new search
                    // starts without a keyword.
                    String keyword = hostActivity.getIntent().getStringExtra(SearchActivity.keyWordExtra);
                    if (!TextUtils.isEmpty(keyword)) {
                        intent.putExtra(SearchActivity.keyWordExtra, keyword);
                    }else {
                        SearchBarInfo hint = (SearchBarInfo) hostActivity.getIntent().getSerializableExtra("exo_search_hint");
                        if (hint != null && hint.isValid()) {
                            intent.putExtra(SearchActivity.keyWordExtra, hint.getSearchText());
                        }
                    }
                    intent.putExtra(SearchActivity.searchTypeExtra, entity.getSearchType());
                    intent.putExtra("request_from", "get_more");
                    hostActivity.startActivity(intent);
                }
            });
        } else {
            moreText.setVisibility(View.GONE);
            // Clearing the listener matters if bind runs again on the same row: a listener left
            // from an earlier entity would still open a search.
            getView().setOnClickListener(null);
        }
    }
}
