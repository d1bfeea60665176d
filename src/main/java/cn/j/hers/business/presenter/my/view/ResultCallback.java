/*
 * Reports a loaded page with its next cursor, or an error type and toast text.
 */
package cn.j.hers.business.presenter.my.view;

/**
 * 加载好后的回调
 *
 */

public interface ResultCallback {
	void onResult(int currentPage ,String nextRecord);

	void onError(int type,String toastText);
}
