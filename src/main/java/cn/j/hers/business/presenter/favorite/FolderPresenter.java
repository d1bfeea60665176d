/*
 * Creates, lists, renames and removes favorite folders and sends follow-with-folder requests,
 * reporting each outcome to a FolderView stored in its own field. Create, list and attention use
 * HttpClient directly with inline listeners. Rename and remove go through the base class with
 * request ids 19 and 20 and a FolderModel as callback data, and their success is handled in
 * showSuccess.
 */
package cn.j.hers.business.presenter.favorite;

import android.content.Context;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.fav.FavoritePostListEntity;
import cn.j.hers.business.model.fav.FolderModel;
import cn.j.hers.business.model.fav.ListFolderModel;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.favorite.view.FolderView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FolderPresenter extends BasePresenter<FolderView> {

    private Context context;
    private FolderView view;

    /**
     * The view and context are kept for the presenter's lifetime; only attentionWithFolder checks
     * the view for null before calling it.
     */
    public FolderPresenter(FolderView view, Context c) {
        this.view = view;
        this.context = c;
    }

    /**
     * 创建文件夹
     */
    public void createFolder(String folderName, boolean attention) {
        // The one-argument URLEncoder.encode uses the platform default charset.
        String encodeName = URLEncoder.encode(folderName);

        String buildurl = FolderModel.urlCreateFolder(encodeName, attention);
        // Posts with no body, tagged with the context.
        HttpClient.postJson(buildurl, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                if (object == null) return;
                // errCode 0 means the folder was created, and any other value shows errMessage; a
                // missing errCode reads as 0, and missing fields become 0 and "".
                int errcode = object.optInt("errCode");
                if (errcode == 0) {
                    String name = object.optString("favoriteFolderName");
                    long id = object.optInt("favoriteFolderId");
                    FolderModel model = new FolderModel(id, name);
                    view.showFolder(model);
                } else {
                    String message = object.optString("errMessage");
                    view.showMessage(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the shared net_error string.
                view.showMessage(getString(ResourceIds.StringIds.net_error));
            }
        }, (Object) context);
    }

    public void loadFolderList() {
        String buildurl = FolderModel.urlSelectFolderList();
        // The parsed ListFolderModel goes straight to showFolderList; a failure shows net_error
        // through showFailure.
        HttpClient.getObject(buildurl, ListFolderModel.class, new Response.Listener<ListFolderModel>() {
            @Override
            public void onResponse(ListFolderModel model) {
                view.showFolderList(model);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                view.showFailure(getString(ResourceIds.StringIds.net_error));
            }
        }, context);
    }

    /**
     * type and folderModel are handed back with the raw JSON so the view can tell which action the
     * result answers. This request is tagged with the presenter rather than the context.
     */
    public void attentionWithFolder(final int type, final long relevantRecommendCount, final String relevantSourceEvent, final String eventImpress, final FolderModel folderModel) {
        String buildurl = FolderModel.buildAttentionUrl(type, relevantRecommendCount, relevantSourceEvent, eventImpress, folderModel);

        JSONObject mPostParams = null;
        HttpClient.postJson(buildurl, mPostParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                if (view != null) {
                    view.showFolderResult(object, type, folderModel);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (view != null) {
                    view.onAttentionFailed();
                }
            }
        }, (Object) this);
    }

    /**
     * Ignores non-positive ids; the new model is the callback data that showSuccess passes to
     * showFolderAt with id 19.
     */
    public void modifyFolder(long folderId, String newName, boolean isPublic) {
        if (folderId <= 0) {
            return;
        }
        FolderModel model = new FolderModel(folderId, newName, isPublic);
        postRequestWithCallback(19, FavoritePostListEntity.buildModifyFavoriteUrl(folderId, URLEncoder.encode(newName), isPublic), model);
    }

    /**
     * Ignores non-positive ids; a model carrying only the folder id is the callback data for id
     * 20.
     */
    public void removeFolder(long folderId) {
        if (folderId <= 0) {
            return;
        }
        FolderModel model = new FolderModel();
        model.favoriteFolderId = folderId;
        postRequestWithCallback(20, FavoritePostListEntity.buildRemoveFavoriteUrl(folderId), model);
    }

    /**
     * Base handling runs first, then the response is cast to FolderModel for showFolderAt. Both
     * base-class requests here pass a FolderModel, and the id 19 or 20 tells the view which change
     * succeeded.
     */
    @Override
    protected <T> void showSuccess(int bid, String message, T response) {
        super.showSuccess(bid, message, response);
        FolderModel model = (FolderModel) response;
        view.showFolderAt(model, bid);
    }

}
