/*
 * Lists the feature plugins of the user set by setUserId, fetched from a lazily created
 * MenuPluginPresenter with that user id and the fragment title. The presenter answers through
 * showMenuPlugins, which replaces all rows, or through showCodeError, which picks an empty or
 * retry view by status. Of the FeaturesView callbacks, showPlugIn, showFeatures and showFailure
 * are left empty. Tapping a row opens the plugin's url in WebViewActivity. The first load,
 * pull-to-refresh and the retry view all send the same request.
 */
package cn.j.guang.ui.fragment.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.ToolboxItemView2;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.my.FeaturesEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.presenter.favorite.view.FeaturesView;
import cn.j.hers.business.presenter.my.MenuPluginPresenter;

import java.util.ArrayList;
import java.util.List;

public class MyFeatureListFragment extends BaseListFragment implements FeaturesView {
	private String userId;
	private ProgressBar loadingBar;

	public void setUserId(String token) {
		userId = token;
	}

	/**
	 * Destroyed and cleared in onDestroyView, so getPresenter builds and binds a fresh one after
	 * the view is recreated.
	 */
	private MenuPluginPresenter presenter;

	public MenuPluginPresenter getPresenter() {

		if (presenter == null) {
			presenter = new MenuPluginPresenter();
			presenter.setView(this);
		}
		return presenter;
	}

	/**
	 * False when no user id is set, so the other-user empty text is shown.
	 */
	private boolean isSelfUser() {
		return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
	}

	@Override
	protected void initView(View contentView) {
		super.initView(contentView);
		loadingBar = (ProgressBar) contentView.findViewById(R.id.activity_home_timeline_loading);
	}

	@Override
	protected void initContentViews(View contentView) {
		super.initContentViews(contentView);
		showListLine(contentView);
		loadData();
	}

	/**
	 * Shows the loading bar only for the first load; onRefresh sends the same request without it.
	 */
	private void loadData() {
		setLoadingVisibility(View.VISIBLE);
		getPresenter().loadAttentionPlugins(userId, getTitle());
	}

	private void setLoadingVisibility(int visibility) {
		if (loadingBar != null) {
			loadingBar.setVisibility(visibility);
		}
	}

	@Override
	protected PullToRefreshListView createListView(View contentView) {
		return (PullToRefreshListView) contentView.findViewById(R.id.circle_list_view_my);
	}

	@Override
	protected BaseAdapter createAdapter() {
		return createItemAdapter();
	}

	/**
	 * Rows are drawn by ToolboxItemView2; getItemAdapter casts the adapter back, so an override
	 * must still return an ItemAdapter.
	 */
	protected ItemAdapter createItemAdapter() {
		return new ItemAdapter<>(getActivity(), new ArrayList<>(), new ItemViewProvider() {

			@Override
			public BaseItemView getItemView() {
				return new ToolboxItemView2();
			}
		});
	}

	public ItemAdapter getItemAdapter() {
		return (ItemAdapter) super.getAdapter();
	}

	@Override
	public BaseAdapter getAdapter() {
		return getItemAdapter();
	}

	@Override
	protected void onRefresh() {
		getPresenter().loadAttentionPlugins(userId, getTitle());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (presenter != null) {
			presenter.destroy();
			presenter = null;
		}
	}

	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getContext() == null
				|| getActivity().isFinishing()
				|| parent == null) {
			return;
		}
		try {
			// The raw list position is resolved through the list itself rather than by subtracting
			// an offset, and a null entity is ignored.
			MenuPluginPluginEntity entity = (MenuPluginPluginEntity) parent.getItemAtPosition(position);
			if (entity == null) {
				return;
			}
			// The bundle carries the plugin title and url with the fragment title as source, and
			// the plugin code is added under tsplugincode.
			Bundle bundle = MineNavigator.getInstance().buildWebViewBundleWithSource(10, entity.title, entity.url, false, null, getTitle());
			bundle.putString("tsplugincode", entity.code);

			ActivityUtils.startActivity(getActivity(), WebViewActivity.class, bundle);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showPlugIn(FeaturesEntity.PlugInItem item) {
	}

	@Override
	public void showFeatures(List<FeaturesEntity.PluginClassifys> plugInRanks, List<FeaturesEntity.PlugInItem> pluginInDeliciousEntities, int stateError, boolean loadingMore) {
	}

	/**
	 * replaceAll replaces the contents, so a refresh never duplicates rows.
	 */
	@Override
	public void showMenuPlugins(ArrayList<MenuPluginPluginEntity> datas) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// Ends both the pull-to-refresh and the first-load bar, whichever of them started the
		// request.
		stopRefresh();
		setLoadingVisibility(View.GONE);
		ItemAdapter adapter = getItemAdapter();
		if (adapter != null) {
			adapter.replaceAll(datas);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showFailure(int status, String message) {
	}

	@Override
	public void showCodeError(int status, String message) {

		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Every status, including unknown ones, ends loading before a view is chosen.
		setLoadingVisibility(View.GONE);
		stopRefresh();
		// 404 shows the default empty view, 300 a parse toast plus the retry view, 505 an empty
		// view with the server message or a default text, and anything else the retry view with a
		// network toast.
		switch (status) {
		case 404:

			showEmptyView(activity, null, 0);
			break;
		case 300:

			showToastRes(activity, R.string.common_alert_parse);
			showNoDataView(activity);
			break;
		case 505:
			message = TextUtils.isEmpty(message) ? ActivityUtils.getString(activity, R.string.my_following_Feature) : message;
			showEmptyView(getContext(), message, R.drawable.ltj_jingya);
			break;

		default:

			showNoDataView(activity);
			showToastRes(activity, R.string.netlinkerror);
			break;
		}

	}

	/**
	 * The retry view sends the request again without showing the loading bar.
	 */
	private void showNoDataView(Context context) {
		View noDatas = LayoutInflater.from(context).inflate(R.layout.layout_nodata_load, null);
		noDatas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getPresenter().loadAttentionPlugins(userId, getTitle());
			}
		});
		getListView().setEmptyView(noDatas);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.common_refresh_listview;
	}

	private void showEmptyView(Context context, String title, int resId) {
		View emptyView = LayoutInflater.from(context).inflate(R.layout.common_empty, null);
		ImageView emptyImgView = (ImageView) emptyView.findViewById(R.id.common_empty_img);
		emptyImgView.setImageResource(resId > 0 ? resId : R.drawable.ltj_xiaolian);
		TextView emptyMessage = (TextView) emptyView.findViewById(R.id.common_empty_text);
		// A given title wins; otherwise the text depends on whether the shown user is the
		// logged-in one.
		String emptyText = getString(isSelfUser() ? R.string.fea_item_empty : R.string.fea_item_she_empty);
		emptyMessage.setText(TextUtils.isEmpty(title) ? emptyText : title);
		getListView().setEmptyView(emptyView);
	}

}
