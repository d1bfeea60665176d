/*
 * Callbacks a post detail screen implements to receive a presenter's results: the detail page with
 * reply paging ids, replies, menu, folder, report, like and group transfer or removal results,
 * plus separate failure callbacks for the page and for replies.
 */
package cn.j.hers.business.presenter.post.view;

import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.PostDetailEntity;
import cn.j.hers.business.model.post.PostDetailReplyEntity;
import cn.j.hers.business.model.post.PostDetialMenuEntity;
import cn.obrovel.business.presenter.BaseView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public interface PostDetailView extends BaseView {

    void onRequestFailed();

    /**
     * replyEndId and replyNextPageId carry the reply paging position back with the detail, and
     * isRefresh marks a refresh rather than another load.
     */
    void showPostDetail(PostDetailEntity postDetailBean, int replyEndId, int replyNextPageId, boolean isRefresh);

    void onPostDetailRequestError(VolleyError volleyError);

    void showReply(JsonObject originData, PostDetailReplyEntity replyEntity, boolean hasContent);

    void showDeleteFromMyGroupResult(JSONObject postData);

    /**
     * The menu and folder callbacks both receive the raw JSON alongside the parsed model and an
     * alarm status value.
     */
    void showMenu(JSONObject originData, int alarmStatus, PostDetialMenuEntity menuEntity);

    void showFolder(JSONObject originData, int alarmStatus, String postAuthor, FolderModel folder);

    void showReportResult(JSONObject originData, PostDetailBaseItemEntity baseItemEntity);

    void showReplyLikeResult(JSONObject originData, PostDetailReplyEntity baseReplyEntity);

    void showRootLikeResult(JSONObject originData, boolean hasContent);

    void showTransferToMyGroupResult(JSONObject originData);

    void onReplyRequestFailed();
}
