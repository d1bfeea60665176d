/*
 * Shows a pageable list of tool plugins for one categoryId and serves as the view for a
 * MenuPluginPresenter that does the loading. Creating the content, pull-to-refresh and retry call
 * loadFeatures, while the footer and near-bottom scrolling call loadMore. The presenter answers
 * through showFeatures, showFailure and showPlugIn, which update the adapter, footer, progress bar
 * and empty view. Tapping a row opens its URL in WebViewActivity, and the add button asks the
 * presenter to add the plugin, or opens login first when no user is signed in. Category lists that
 * arrive with results go to an optional ClassifysCallback.
 */
package cn.j.guang.ui.fragment.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.talrolor.guang.ui.adapter.itemview.ToolboxItemView;
import cn.j.guang.ui.fragment.BaseListFragment;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.guang.ui.view.CommonFooterView;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.my.FeaturesEntity.PlugInItem;
import cn.j.hers.business.model.my.FeaturesEntity.PluginClassifys;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.presenter.favorite.view.FeaturesView;
import cn.j.hers.business.presenter.my.MenuPluginPresenter;

import java.util.ArrayList;
import java.util.List;

public class ToolsFragment extends BaseListFragment implements FeaturesView {

	private CommonFooterView footerView;
    private ProgressBar loadingBar;
	private MenuPluginPresenter presenter;
	/**
	 * Optional listener for category lists; it may stay null.
	 */
	private ClassifysCallback classifysCallback;
    /**
     * Sent with every refresh and load-more request, so set it before the content views are
     * created, since initContentViews loads at once.
     */
    private int categoryId;
	
	
	@SuppressWarnings("unchecked")
	@Override
	public BaseAdapter getAdapter() {
		return getItemAdapter();
	}
	
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.common_refresh_listview;
	}
	
	/**
	 * Created lazily and bound to this view. After onDestroyView clears it, the next call builds a
	 * fresh presenter.
	 */
	public MenuPluginPresenter getPresenter() {
		if (presenter == null) {
			presenter = new MenuPluginPresenter();
			presenter.setView(this);
		}
		return presenter;
	}
	
    @Override
    protected void initView(View mView) {
        super.initView(mView);
        loadingBar = (ProgressBar) mView.findViewById(R.id.activity_home_timeline_loading);
    }

    @Override
    protected void initContentViews(View mView) {
        super.initContentViews(mView);
        setLoadingVisibility(View.VISIBLE);
		// The first load passes getTitle() as the page record, whereas pull-to-refresh and retry
		// pass an empty string.
		loadFeatures(getTitle());
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The presenter is released together with the views; getPresenter makes a new one if the
		// views are built again.
		if (presenter != null) {
			presenter.destroy();
			presenter = null;
		}
	}

	@Override
	protected PullToRefreshListView createListView(View contentView) {
		return (PullToRefreshListView) contentView.findViewById(R.id.circle_list_view_my);
	}

	@SuppressWarnings("unchecked")
	public ItemAdapter<PlugInItem, ToolboxItemView> getItemAdapter() {
    	return (ItemAdapter<PlugInItem, ToolboxItemView>) super.getAdapter();
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected BaseAdapter createAdapter() {
		ItemAdapter<PlugInItem, ToolboxItemView> adapter = new ItemAdapter<PlugInItem, ToolboxItemView>(getActivity(), 
				new ArrayList<PlugInItem>(), new ItemViewProvider() {
					@Override
					public BaseItemView<PlugInItem> getItemView() {
						return new ToolboxItemView();
					}
				});
		// Adding needs a logged-in user. Otherwise the login screen opens and nothing is added.
		// Each add carries the source tag "tools_list".
		adapter.setListener(new ToolboxItemView.OnToolboxAddListener() {
			@Override
			public void onAddClick(PlugInItem plugin) {
				if(!UserSession.isLoggedIn()){
					ActivityUtils.startActivity(getActivity(), MyLoginActivity.class);
					return;
				} else {
					getPresenter().addToMine(plugin, "tools_list");
				}
			}
		});
		return adapter;
	}

	@Override
	protected void onRefresh() {
		loadFeatures("");
	}

	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored once the activity is gone or finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

		PlugInItem item = null;
		try {
			// The raw position goes straight to getItemAtPosition. An IndexOutOfBoundsException is
			// logged and leaves item null, so the click does nothing.
			item = (PlugInItem)(parent.getItemAtPosition(position));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		if (item == null) return;
		
		// The web screen gets the item's title and url with source "tools_list", plus its code
		// under "tsplugincode", and is started for a result with request code 106.
		Bundle bundle = MineNavigator.getInstance().buildWebViewBundleWithSource(
				10, item.title, item.url, false, null, "tools_list");
		bundle.putString("tsplugincode", item.code);
		ActivityUtils.startActivityForResult(getActivity(), WebViewActivity.class, 106, bundle);
	}
	
	@Override
	protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItemIndex = firstVisibleItem + visibleItemCount;
		if (totalItemCount <= 0) return;
		if (visibleItemCount <= 0) return;
		
		// Same two trigger points as in a bottom-distance check: with 8 rows visible from index
		// 12, totals of 24 or 20 trigger. No load starts on the presenter's last page or before
		// any items exist.
		if ((lastVisibleItemIndex + 4) == totalItemCount || lastVisibleItemIndex == totalItemCount) {
			if (!getPresenter().isLastPage() && !StringFormatUtils.isListEmpty(getItemAdapter().getItems())) {
				loadMore();
			}
		}
	}
	
    @Override
    protected void onListReady(ListView listView) {
        super.onListReady(listView);
        footerView = new CommonFooterView(getActivity());
        footerView.setOnFooterEventListener(footerListener);
        // footerListener is a field initializer declared further down. It is already set here
        // because initializers run at construction.
        getListView().addFooterView(footerView);
    }

	protected void setFooterState(int state) {
		if (footerView != null) {
			footerView.setFooterState(state);
		}
	}
	
	/**
	 * Tapping the retry view reloads with an empty page record.
	 */
	private void showRetryEmpty(Context mContext) {
		View mView = LayoutInflater.from(mContext).inflate(R.layout.layout_nodata_load, null);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFeatures("");
			}
		});
		getListView().setEmptyView(mView);
	}

	/**
	 * Used for operation 4043, with the fav_item_empty text and the ltj_xiaolian icon.
	 */
	private void showEmptyView(Context mContext) {
		View mView = LayoutInflater.from(mContext).inflate(R.layout.common_empty, null);
		ImageView emptyIcon = (ImageView) mView.findViewById(R.id.common_empty_img);
		emptyIcon.setImageResource(R.drawable.ltj_xiaolian);
		TextView emptyText = (TextView) mView.findViewById(R.id.common_empty_text);
		emptyText.setText(getString(R.string.fav_item_empty));
		getListView().setEmptyView(mView);
	}

	private void setLoadingVisibility(int visibility) {
		if (loadingBar != null) {
			loadingBar.setVisibility(visibility);
		}
	}
	
	// Presenter callbacks
	
	@Override
	public void showCodeError(int apiCode, String errorMessage) {
		
	}
	
	/**
	 * The operation code picks the UI reaction. 4041 and 5001 swap in a retry view and end the
	 * refresh and progress bar. 4042 and 5002 only set footer state 1 with a toast. 4043 shows the
	 * empty view and ends the refresh and progress bar. Other codes are ignored.
	 */
	@Override
	public void showFailure(int operation, String message) {
		FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
        	return;
        }

		switch (operation) {
		case 4041:
		case 5001:
			showRetryEmpty(activity);
			setFooterState(4);
			showToastRes(activity, R.string.network_click_retry);
			stopRefresh();
			setLoadingVisibility(View.GONE);
			break;
		case 4042:
			setFooterState(1);
			showToastRes(activity, R.string.post_detail_load_err);
			break;
		case 5002:
			setFooterState(1);
			showToastRes(activity, R.string.netlinkerror);
			break;
		case 4043:
			showEmptyView(activity);
			setFooterState(4);
			stopRefresh();
			setLoadingVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public void showMenuPlugins(ArrayList<MenuPluginPluginEntity> entities) {
		
	}

	/**
	 * Applies a page of plugins: a refresh replaces the rows and other loads append them. The
	 * refresh and loading bar are stopped only for refreshes.
	 */
	@Override
	public void showFeatures(List<PluginClassifys> classifys, List<PlugInItem> plugins, int requestAction, boolean isRefresh) {
		FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
        	return;
        }

        ItemAdapter<PlugInItem, ToolboxItemView> adapter = getItemAdapter();
        if (adapter != null) {
        	if (isRefresh) {
        		adapter.clear();
        	}
            adapter.addAll(plugins);
        	adapter.notifyDataSetChanged();
        }
        
        // The category list is passed on only when it is non-empty and a callback is set.
        if (!StringFormatUtils.isListEmpty(classifys) && classifysCallback != null) {
        	classifysCallback.onClassifysLoaded(classifys);
        }
        
		if (isRefresh) {
			stopRefresh();
			setLoadingVisibility(View.GONE);
		}
		// requestAction 2002 sets footer state 2; every other action sets state 0.
		if (requestAction != 2002) {
			setFooterState(0);
		} else {
			setFooterState(2);
		}
	}

	/**
	 * Runs after a successful add. It dismisses the loading dialog, confirms with a toast, redraws
	 * the rows and shows the permission tip.
	 */
	@Override
	public void showPlugIn(PlugInItem plugin) {
		FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
        	return;
        }
        
        if (getItemAdapter() != null) {
        	dismissLoadingDialog();
        	showToastRes(getActivity(), R.string.myinfocenter_alert_follow);
        	getItemAdapter().notifyDataSetChanged();
        	ActivityHelper.showPermissionTip(getActivity(), false);
        }
	}

	
	/**
	 * A load-more from the footer uses the same path as scroll-triggered paging.
	 */
	private CommonFooterView.FooterEventListener footerListener = new CommonFooterView.FooterEventListener() {

		@Override
		public void onLoadMore() {
			loadMore();
		}

	};
	
	/**
	 * Footer state 4 is set before the refresh request; the presenter's reply then sets the final
	 * state.
	 */
	protected void loadFeatures(String nextPageRecord) {
		setFooterState(4);
    	getPresenter().refreshFeatures(categoryId, nextPageRecord);
	}

    /**
     * Load-more always passes categoryId with an empty page record, after setting footer state 0.
     */
    protected void loadMore() {
		setFooterState(0);
        getPresenter().loadMoreFeatures(categoryId, "");
    }

    /**
     * Receives the category lists that come with a features response.
     */
    public interface ClassifysCallback {
    	void onClassifysLoaded(List<PluginClassifys> classifys);
    }
    
    public void setClassifysCallback(ClassifysCallback classifysCallback) {
		this.classifysCallback = classifysCallback;
	}
}
