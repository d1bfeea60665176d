/*
 * Loads the user's tag options from the server and falls back to a bundled asset when the request
 * fails or returns no usable tags, then hands the result to the view. It also posts the user's
 * newly selected tags. The network success and failure paths both go through applyTagsJson, so
 * either outcome ends in showUserTags. The view is held both in a field here and through setView
 * on the base presenter.
 */
package cn.j.hers.business.presenter.my.setting;

import android.content.Context;
import android.text.TextUtils;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.request.TextRequest;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.setting.view.TagOptionsView;
import cn.j.guang.library.util.ListUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class TagOptionsPresenter extends BasePresenter<TagOptionsView> {

    private TagOptionsView view;

    public TagOptionsPresenter(TagOptionsView view) {
        this.view = view;
        setView(view);
    }

    public void loadUserTags(Context context, String userId) {
        // A null context returns silently, and an empty userId falls back to the logged-in user's
        // id read from that context.
        if (context == null) return;
        if (TextUtils.isEmpty(userId)) {
            userId = ActivityUtils.getUserId(context);
        }
        Logger.logVerbose("TagOptionsCtrl", "getUserTags : " + userId);
        String url = UserTag.buildNewGetUserTagsUrl(userId);
        TextRequest textRequest = new TextRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                applyTagsJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is passed on as null so it takes the same asset fallback as an empty
                // body.
                applyTagsJson(null);
            }
        });

        // The queue uses view's context rather than the context argument, so view must be non-null
        // here.
        HttpClient.enqueueWithPolicy(textRequest, ImageDownloader.buildRetryPolicy(3000, 0), view.getContext());
    }

    private void applyTagsJson(String json) {
        UserTag.HttpNewUserTags userTags = null;
        if (TextUtils.isEmpty(json)) {
            userTags = loadLocalTags();
        } else {
            try {
                // A JsonSyntaxException leaves userTags null, which the check below turns into the
                // asset fallback; a parse that yields an empty tag list is treated the same way.
                userTags = new Gson().fromJson(json, UserTag.HttpNewUserTags.class);
            } catch (JsonSyntaxException e) {
                // malformed JSON falls back to the bundled tags below
            }
            if (userTags == null || ListUtils.isEmpty(userTags.getTags())) {
                userTags = loadLocalTags();
            }
        }

        if (view != null)
            view.showUserTags(userTags);
    }

    /**
     * An IOException opening or reading the asset yields an empty HttpNewUserTags rather than
     * null.
     */
    private UserTag.HttpNewUserTags loadLocalTags() {
        try {
            InputStreamReader isr = new InputStreamReader(view.getContext().getAssets().open("new_tags.json"));
            return new Gson().fromJson(isr, UserTag.HttpNewUserTags.class);
        } catch (IOException e) {
            return new UserTag.HttpNewUserTags();
        }
    }

    public void saveSelectedTags(UserTag.UserStateTags anUserStateTags) {
        // Only the tags that UserTag reports as newly selected go into the URL, together with the
        // whole state object.
        List<UserTag> newSelectedTags = UserTag.getNewSelectedTag(anUserStateTags.getUserTagClassifys());
        String url = UserTag.buildNewRecordSelectedTagsUrl(anUserStateTags, newSelectedTags);
        postRequest(url);
    }
}
