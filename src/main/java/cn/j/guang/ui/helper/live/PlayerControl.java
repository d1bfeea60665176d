/*
 * Host-screen callbacks a player helper uses to report readiness and stream end, show messages,
 * supply the URL and room id, and leave rooms.
 */
package cn.j.guang.ui.helper.live;

import android.widget.RelativeLayout;

import cn.j.guang.ui.view.pop.PopupView;

public interface PlayerControl
{
	void onPlayerReady();

	void leaveRoom(String roomId);

	void hideLoading();
	void setPopup(PopupView popup);

	String getUrl();

	boolean isLiveVisible();
	void showMessage(String msg);

	String getRoomId();

	/**
	 * 直播结束回调
	 */
	void onStreamEnded();


	/**
	 * 直播容器
	 */
	RelativeLayout getContainer();
}
