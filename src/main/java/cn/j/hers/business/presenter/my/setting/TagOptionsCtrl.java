/*
 * Loads the user's tag options and shows them in a TagOptionsView2, and posts the tags the user
 * selected. A failed request, an empty reply, a parse error or a reply with no tags all fall back
 * to tags.json in the app assets. If that asset cannot be opened, an empty HttpUserTags is shown
 * instead.
 */
package cn.j.hers.business.presenter.my.setting;

import android.content.Context;
import android.text.TextUtils;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.setting.view.TagOptionsView2;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 标签选项控制器
 *
 */

public class TagOptionsCtrl extends BasePresenter<TagOptionsView2> {
	private TagOptionsView2 view;

	public TagOptionsCtrl(TagOptionsView2 view) {
		this.view = view;
		setView(this.view);
	}

	/**
	 * A null context sends nothing; an empty uid is replaced by the current user's id.
	 */
	public void getUserTags(Context context, String uid) {
		if (context == null) {
			return;
		}
		if (TextUtils.isEmpty(uid)) {
			uid = ActivityUtils.getCurrentUserId(context);
		}
		Logger.logDebug("TagOptionsCtrl", "getUserTags : " + uid);
		String url = UserTag.buildGetUserTagsUrl(uid);
		TextRequest textRequest = new TextRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				handleUserTagsResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleUserTagsResponse(null);
			}
		});

		HttpClient.enqueueWithPolicy(textRequest, ImageDownloader.buildRetryPolicy(3000, 0), view.getContext());
	}

	/**
	 * The error listener passes null here, so network failures take the same asset fallback as
	 * empty replies.
	 */
	private void handleUserTagsResponse(String response) {
		HttpUserTags userTags = null;
		if (TextUtils.isEmpty(response)) {
			userTags = loadLocalTags();
		} else {
			try {
				userTags = new Gson().fromJson(response,
						HttpUserTags.class);
			} catch (JsonSyntaxException e) {
			}
			if (userTags == null
					|| UrlSigner.isEmpty(userTags.getTags())) {
				userTags = loadLocalTags();
			}
		}

		// The view is read once into a local copy, so the null check and the call use the same
		// reference.
		TagOptionsView2 tmp = this.view;
		if (tmp != null) {
			tmp.showHttpUserTags(userTags);
		}
	}

	/**
	 * Needs a view with a context, because the asset is opened through it.
	 */
	private HttpUserTags loadLocalTags() {
		HttpUserTags tags;
		try {
			InputStreamReader reader = new InputStreamReader(view.getContext()
					.getAssets().open("tags.json"));
			tags = new Gson().fromJson(reader,
					HttpUserTags.class);
		} catch (IOException e) {
			tags = new HttpUserTags();
		}
		return tags;
	}

	/**
	 * The nested lists are reduced to the selected tags, encoded in the URL and sent through the
	 * base presenter's postRequest.
	 */
	public void saveSelectedTags(List<List<UserTag>> list) {
		List<UserTag> tags = UserTag.getSelectedTag(list);
		String url = UserTag.buildRecordSelectedTagsUrl(tags);
		postRequest(url);
	}

	/**
	 * Gson model for the tag reply and for tags.json; selectLimit and title come from the same
	 * JSON.
	 */
	public class HttpUserTags extends BaseEntity {
		private static final long serialVersionUID = 1430625384593595822L;
		private List<UserTag> tags;
		public String title;
		public int selectLimit;

		public List<UserTag> getTags() {
			return tags;
		}
	}
}
