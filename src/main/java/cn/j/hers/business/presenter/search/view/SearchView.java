/*
 * Callbacks that SearchPresenter drives during a search: loading on and off, clearing, the list of
 * result sections, and an error message.
 */
package cn.j.hers.business.presenter.search.view;

import cn.j.hers.business.model.search.SearchResultEntity;

import java.util.ArrayList;

public interface SearchView {
	/** 显示加载中 */
	void showLoading();

	/** 隐藏加载中 */
	void hideLoading();

	/** 显示搜索结果 */
	void showResults(ArrayList<SearchResultEntity> results);

	/** 清除搜索结果 */
	void clearResults();

	/** 显示错误提示 */
	void showError(String message);
}
