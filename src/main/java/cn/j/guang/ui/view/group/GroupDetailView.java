package cn.j.guang.ui.view.group;

import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.group.GroupDetailEntity;

import java.util.List;

/**
 * Contract between the group detail page and its post pages: the feed, paging and sharing.
 */
public interface GroupDetailView {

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

	/** 设置当前页面下一页的startPos */
	public void setStartPos(long startPos);

	/** 设置当前页面下一页的endPos */
	public void setEndPos(long endPos);

	/** 获取分享资源 **/
	public ShareInfoEntity.ShareInfo getShareInfo();

	/** 设置按钮样式 **/
	public void setLinkBtnStatus(GroupDetailEntity.LinkBtnStatus status);

}
