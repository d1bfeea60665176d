/*
 * Header row that shows the name of one search result type; bind only sets the text, with no
 * highlighting or images.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.search.SearchResultEntity;

public class SearchTypeItemView extends BaseItemView2<SearchResultEntity> {

    private TextView typeNameText;

    public SearchTypeItemView(Activity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_search_type;
    }

    @Override
    public void initViews(View view) {
        typeNameText = findView(view, R.id.tv_type_name);
    }

    public void bind(SearchResultEntity entity) {
        // Uses the same getTypeName that the "see more" footer shows for that type.
        typeNameText.setText(entity.getTypeName());
    }
}
