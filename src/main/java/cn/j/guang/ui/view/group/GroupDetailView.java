package cn.j.guang.ui.view.group;

import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;

import java.util.List;

/**
 * Contract between the group detail page and its presenter for loading state, the feed and paging.
 */
public interface GroupDetailView {

	public void showLoading();

	public void hideLoading();

	public void showEmpty();

	public void hideEmpty();

	public void showError(String error);

	public void showDetail(GroupDetailEntity groupDetail);

	/**
	 * cmd identifies which request succeeded; broadCastDes is a description passed on with the
	 * result.
	 */
	public void onRespSuccess(int cmd, String broadCastDes);

	public void setRequestFrom(String lastRequestFrom);

	/** 获取当前页面信息流对象 */
	public List<CommListEntity> getCommList();

	/**
	 * Together with getStartItemId, these give the id bounds of the loaded feed, used when paging.
	 */
	public long getEndItemId();

	public long getStartItemId();

	/** 加载首页 */
	public void loadFirstPage();

	/** 加载下一页 */
	public void loadNextPage();

	/** 设置当前页面下一页的startPos */
	public void setStartPos(long startPos);

	/** 设置当前页面下一页的endPos */
	public void setEndPos(long endPos);

	/** 绑定groupId */
	public void bindGroupId(long groupId);

	/** 获取分享资源 **/
	public ShareInfoEntity.ShareInfo getShareInfo();

	/** 设置按钮样式 **/
	public void setLinkBtnStatus(GroupDetailEntity.LinkBtnStatus status);

	/** 用户是否登录了 **/
	public boolean isLoggedIn();

}
