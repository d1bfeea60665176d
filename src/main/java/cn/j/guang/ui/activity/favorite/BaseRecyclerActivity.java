/*
 * Base screen that, after the superclass prepares its views, finds a RecyclerView by the id a
 * subclass supplies, gives it a vertical LinearLayoutManager and attaches the subclass's adapter.
 */
package cn.j.guang.ui.activity.favorite;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.ui.activity.BaseActivity;

public abstract class BaseRecyclerActivity extends BaseActivity {

	public RecyclerView recyclerView;
	public RecyclerView.Adapter adapter;
	public LinearLayoutManager layoutManager;

	@Override
	protected void onPrepareViews() {
		super.onPrepareViews();

		initRecyclerView();
	}

	public void initRecyclerView() {
		int viewId = getRecyclerViewId();
		// A subclass returning 0 skips all setup, leaving recyclerView, layoutManager and adapter
		// null.
		if (viewId == 0) {
			return;
		}

		recyclerView = (RecyclerView) findViewById(viewId);
		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		adapter = createAdapter();
		// A null adapter leaves the list with only its layout manager.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}
	}

	protected abstract int getRecyclerViewId();

	protected abstract RecyclerView.Adapter createAdapter();

}
