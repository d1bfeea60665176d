/*
 * Callbacks for favorite folders: one folder or one at a list position, a folder list, plain and
 * failure messages, a raw JSON result tied to a position, and a failed attention request.
 */
package cn.j.hers.business.presenter.favorite.view;

import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.fav.ListFolderModel;
import cn.obrovel.business.presenter.BaseView;

import org.json.JSONObject;

public interface FolderView extends BaseView {
    void showFolder(FolderModel data);
    void showFolderAt(FolderModel data, int position);
    void showMessage(String msg);
    void showFolderList(ListFolderModel data);
    void showFailure(String response);
    void showFolderResult(JSONObject jsonObject, int position, FolderModel data);
    void onAttentionFailed();
}
