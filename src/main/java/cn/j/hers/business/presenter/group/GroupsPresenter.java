/*
 * Fetches group data over HTTP and hands each result to whichever of three views is set: a group
 * list, a paged list of plaza groups, and the outcome of posting a message. Each view has its own
 * setter and may be left unset. Every request method builds its URL from the matching entity
 * class, creates a success and an error listener that look up their view at response time, and
 * queues the request with this presenter as the last argument. destroy nulls all three views, so a
 * response that arrives afterwards is dropped by the listeners' null checks.
 */
package cn.j.hers.business.presenter.group;

import cn.j.hers.business.model.group.wrapper.GroupsV5Entity;
import cn.j.hers.business.model.group.wrapper.PlazasGroupsEntity;
import cn.j.hers.business.model.group.wrapper.PostToGroupsEntity;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.group.view.GroupsV5View;
import cn.j.hers.business.presenter.group.view.PlazasGroupsView;
import cn.j.hers.business.presenter.group.view.PostToGroupsView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class GroupsPresenter extends BasePresenter {
    private GroupsV5View groupsView;
    private PlazasGroupsView plazasView;
    private PostToGroupsView postView;

    public void setGroupsView(GroupsV5View view) {
        this.groupsView = view;
    }

    public void setPlazasView(PlazasGroupsView view) {
        this.plazasView = view;
    }

    public void setPostView(PostToGroupsView view) {
        this.postView = view;
    }

    /**
     * Base teardown runs first; the views are then cleared, and clearing them is what the
     * listeners below test before delivering anything.
     */
    @Override
    public void destroy() {
        super.destroy();

        groupsView = null;
        plazasView = null;
        postView = null;
    }

    public void loadGroups(String type) {
        // groupsView must already be set through setGroupsView: the start notice is sent without a
        // null check, before the request is queued.
        groupsView.onLoadStarted();

        String url = GroupsV5Entity.buildUrl(type);

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleGroups((GroupsV5Entity) object);
            }

            void handleGroups(GroupsV5Entity result) {

                if (groupsView != null) {
                    // A null body and a body flagged as an error both become a generic Exception,
                    // so the view handles server errors through the same method as network errors.
                    if (result == null || result.isError()) {
                        groupsView.showGroupsError(new Exception("error"));
                    } else {
                        groupsView.showGroups(result);
                    }
                }

            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (groupsView != null) {
                    groupsView.showGroupsError(error);
                }
            }
        };

        // The entity class goes with the URL; the listener casts its result to that class.
        HttpClient.getObject(url, GroupsV5Entity.class, listener, errorListener, this);

    }

    /**
     * Unlike loadGroups, no start notice is sent. All five arguments go into the URL; cursor and
     * pageSize are passed on as strings.
     */
    public void loadPlazas(int sortId, String cityCode, String labelCode, String cursor, String pageSize) {

        String url = PlazasGroupsEntity.buildUrl(sortId, cityCode, labelCode, cursor, pageSize);

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handlePlazas((PlazasGroupsEntity) object);
            }

            void handlePlazas(PlazasGroupsEntity result) {
                if (plazasView != null) {
                    // The result reaches the view as is, with no null or error check here.
                    plazasView.showPlazas(result);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (plazasView != null) {
                    plazasView.showPlazasError(error);
                }
            }
        };

        HttpClient.getObject(url, PlazasGroupsEntity.class, listener, errorListener, this);

    }

    public void postToGroups(String message) {
        String url = PostToGroupsEntity.buildUrl();

        HashMap<String, String> params = new HashMap<>();
        // The message travels as the form field postContent.
        params.put("postContent", message);

        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                handleResponse((JSONObject) object);
            }

            void handleResponse(JSONObject json) {
                if (postView != null) {
                    // The reply arrives as an org.json object and is turned into a
                    // PostToGroupsEntity by feeding its string form to a new Gson.
                    PostToGroupsEntity entity = new Gson().fromJson(json.toString(), PostToGroupsEntity.class);
                    if (entity == null || entity.isError()) {
                        // Both failure paths pass -1 as the number; this one sends fixed text, the
                        // network path sends the Volley error's message.
                        postView.showPostError(-1, "server response error");
                    } else {
                        postView.showPostResult(entity);
                    }
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (postView != null) {
                    postView.showPostError(-1, error.getMessage());
                }
            }
        };

        // Sent through postForm, while the two loads use getObject.
        HttpClient.postForm(url, params, listener, errorListener, this);
    }
}
