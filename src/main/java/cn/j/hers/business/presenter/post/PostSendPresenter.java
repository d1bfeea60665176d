/*
 * Sends a post or a reply from a PostActionView and reports each step back to that view as numeric
 * action codes. send validates the post read from the view and then starts uploads. Images are
 * uploaded first, then an audio record, then a video, and each stage chains to the next from its
 * own callback. The stage that finishes last calls onUploadsFinished, which submits the form
 * through HttpClient. The flags sending, cancelled and resending are shared by all of these
 * callbacks. The constructor registers the image listener with UploadManager, and release
 * unregisters it.
 */
package cn.j.hers.business.presenter.post;

import android.content.Context;
import android.text.TextUtils;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds.StringIds;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.transfer.core.ImageUploadItem;
import cn.j.hers.business.transfer.core.ImageUploadListener;
import cn.j.hers.business.transfer.core.UploadResult;
import cn.j.hers.business.transfer.upload.RecordUploadTask;
import cn.j.hers.business.transfer.upload.VideoUploadTask;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.view.PostActionView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖
 */
public class PostSendPresenter {

    /**
     * Maps post type names from string resources to numeric type codes. The map is filled once
     * when the class loads, so the application context must already exist at that point, and its
     * keys are in the language that was active then.
     */
    private static HashMap<String, Integer> postTypeMap = new HashMap<String, Integer>();
    static {
        Context ctx = JcnBizApplication.getAppContext();
        postTypeMap.put(ctx.getString(StringIds.post_type_normal), 0);
        postTypeMap.put(ctx.getString(StringIds.post_type_vote), 2);
        postTypeMap.put(ctx.getString(StringIds.post_type_senior), 100);
    }
    /**
     * Set from the view in validateContent and resend. It picks the request branch in doPost, and
     * it gates uploadRecord (type 3) and reply mode (types 101 and 102).
     */
    private int postType;
    /**
     * When true, finishing the uploads only clears sending and does not submit the post.
     */
    private boolean resending = false;
    /**
     * Blocks a second send while one is in progress. It is cleared by a response, a network error,
     * an upload failure or cancelUploads.
     */
    private boolean sending;

    public PostActionView view;
    public SnsPostEntity post;
    private RecordUploadTask recordTask;
    private VideoUploadTask videoTask;
    private boolean logEnabled;
    /**
     * Checked after each upload stage so that a cancelled send does not chain to the next stage or
     * submit.
     */
    private boolean cancelled;

    /**
     * Receives image upload events for the task started in the constructor. Every handler acts
     * only when the group or result state is 0.
     */
    private ImageUploadListener uploadListener = new ImageUploadListener() {

        @Override
        public void onPartProgress(ImageUploadItem item, float progress, int index, int total) {
            int progressType = item.getGroup().getState();
            if (progressType == 0) {
                showImageProgress(progressType, progress, index, total);
            }
        }

        private void showImageProgress(int what, float progress, int index, int total) {
            String content;
            // index is zero-based, so the text shows index + 1 of total; index 2 of 5 is shown as
            // the third of five.
            content = String.format(JcnBizApplication.getAppContext().getString(
                    StringIds.post_img_curr_upload), (index + 1), total);
            if (view != null) {
                view.onActionValueChanged(what, progress, content);
            }
        }

        @Override
        public void onPartFinished(ImageUploadItem item, int index, String resultUrl) {
            int progressType = item.getGroup().getState();
            if (progressType == 0) {
                if (post != null) {
                    String imgTag = SnsPostEntity.buildImgTag(item.getSavePath());
                    // The accumulated tags are sent as picUrl when the post is a reply.
                    post.imgTags += imgTag;

                    // The content holds the item key as a placeholder until the image is uploaded,
                    // and the placeholder is swapped for the save path here.
                    post.content = post.content.replace(item.getKey(), item.getSavePath());
                }
            }
        }

        @Override
        public void onPartFailed(ImageUploadItem item, int index, String resultUrl) {
            int progressType = item.getGroup().getState();
            if (progressType == 0) {
                if (post != null) {
                    // The failed image's tag, built from its key, is replaced by a newline (char
                    // 10), so the image drops out but the line break stays.
                    String imgTag = SnsPostEntity.buildImgTag(item.getKey());
                    String newItemLine = (char) 10 + "";
                    post.content = post.content.replace(imgTag, newItemLine);
                }
                String content = String.format(
                        JcnBizApplication.getAppContext().getString(
                                StringIds.post_img_curr_failed),
                        (index + 1) + "");

                if (view != null) {
                    // 15 is the code this class sends for every upload failure, and 16 is the code
                    // for a finished upload.
                    view.onActionCountChanged(progressType, 15, content);
                }
            }
        }

        @Override
        public void onTaskFinished(UploadResult result) {
            int progressType = result.getState();
            if (progressType == 0) {
                if (post != null) {
                    // drop image tags that still point to local files
                    post.content = stripLocalImageTags(post.content);
                }

                // uploadRecord and uploadVideo return true once they start a task, and that task's
                // callbacks take over the rest of the flow. This listener finishes the send only
                // when neither one starts.
                if (!cancelled && !uploadRecord() && !uploadVideo()) {
                    if (view != null) {
                        view.onActionCountChanged(progressType, 16, "");
                    }

                    onUploadsFinished();
                }

            }
        }
    };

    /**
     * view must not be null, because its context is used to register the listener.
     */
    public PostSendPresenter(PostActionView view) {
        this.view = view;

        UploadManager.getInstance().startPostTask(view.getContext(), 0, uploadListener);
    }

    /**
     * markStart here pairs with the markEnd call in onUploadsFinished, which runs only when
     * logEnabled is set.
     */
    public PostSendPresenter(PostActionView view, boolean logEnabled) {
        this(view);

        this.logEnabled = logEnabled;
        if (logEnabled) {
            PostStateManager.getInstance().markStart();
        }
    }

    /**
     * Cancels the uploads, unregisters the listener with the view's context, and then drops the
     * view. Callbacks that arrive later find view null and skip their UI calls.
     */
    public void release() {
        cancelUploads();
        if (view != null) {
            Context context = view.getContext();
            UploadManager.getInstance().stopPostTask(context, uploadListener);
        }
        view = null;
    }

    /**
     * Unlike release, this cancels the image task, keeps the view, and reports code 3 with the
     * current post.
     */
    public void cancel() {
        cancelUploads();
        if (view != null) {
            Context context = view.getContext();
            UploadManager.getInstance().cancelPostTask(context, uploadListener);
        }

        if (view != null) {
            view.onActionWithPost(3, "", post, null);
        }
    }

    /**
     * Setting cancelled makes pending upload callbacks stop before they chain further. The object
     * passed to ImageDownloader.cancelAll is the same presenter that doPost hands to
     * HttpClient.postForm.
     */
    private void cancelUploads() {
        sending = false;
        cancelled = true;

        ImageDownloader.cancelAll(this);
        if (recordTask != null) {
            recordTask.cancel();
            recordTask = null;
        }
        if (videoTask != null) {
            videoTask.cancel();
            videoTask = null;
        }
    }

    /**
     * Control flow: validate the post, start any uploads, and call doPost directly only when
     * nothing needs uploading.
     */
    public void send() {
        resending = false;
        if (view == null) {
            return;
        }
        // The post is read again from the view on every send, so edits made after a failure are
        // picked up.
        post = view.getPost();

        // A return of true means the send was rejected and the view has already been told why.
        if (validateBeforeSend()) {
            return;
        }

        sending = true;
        cancelled = false;
        // A return of true means an upload started, and its completion reaches doPost through
        // onUploadsFinished.
        if (startUploads()) {
            return;
        }

        doPost();

    }

    public boolean isResending() {
        return resending;
    }

    /**
     * Re-runs only the uploads, with no validation and no request afterwards. If nothing needs
     * uploading, sending is cleared at once.
     */
    public void resend() {
        resending = true;
        post = view.getPost();
        postType = view.getPostType();
        sending = true;
        cancelled = false;
        if (!startUploads()) {
            sending = false;
        }
    }

    /**
     * Returns true when the send is blocked. Code 2 means a send is already running, 6 means not
     * logged in and 7 means the profile is incomplete; the content rules follow after these
     * checks.
     */
    private boolean validateBeforeSend() {

        if (sending) {
            view.onActionWithPost(2, "", post, null);
            return true;
        }
        if (!UserSession.isLoggedIn()) {
            view.onActionWithText(6, "");
            return true;
        }
        if (!UserSession.isProfileComplete()) {
            view.onActionWithText(7, "");
            return true;
        }

        if (validateContent()) {
            return true;
        }

        return false;
    }

    /**
     * Returns true on the first rule that fails, after reporting its code. Code 9 means no text
     * and no images, 10 means too short, 11 means too long, 8 means no groupId, 12 means bad vote
     * options and 13 means a video post without a video.
     */
    public boolean validateContent() {
        String content = post.contentWithoutPics;
        List<String> images = post.imagePaths;
        if (TextUtils.isEmpty(content) && images.isEmpty()) {
            view.onActionWithText(9, "");
            return true;
        }

        postType = view.getPostType();
        if (postType != 101 && postType != 102) {
            // The display length is halved before the checks. A display length of 8 gives 4, which
            // is below 5 and is rejected with code 10. Replies (types 101 and 102) skip the length
            // checks.
            int textSize = UrlSigner.getDisplayLength(content) / 2;
            if (textSize < 5) {
                view.onActionWithText(10, "");
                return true;
            }
            if (textSize > 4096) {
                view.onActionWithText(
                        11,
                        view.getContext().getString(
                                StringIds.post_tip_more_than_4k));
                return true;
            }
        }

        // groupId is required for every type, replies included.
        String groupId = post.params.get("groupId");
        if (TextUtils.isEmpty(groupId)) {
            view.onActionWithText(8, "");
            return true;
        }

        postType = view.getPostType();
        List<String> voteOptions = post.voteOptions;
        if (postType == 2) {// vote post has to follow vote rules
            // A vote post (type 2) needs at least two options. Any other type rejects exactly one
            // option but allows none or two and more.
            if (ListUtils.isEmpty(voteOptions) || voteOptions.size() < 2) {
                view.onActionWithText(12, "");
                return true;
            }
        } else {
            if (!ListUtils.isEmpty(voteOptions) && voteOptions.size() == 1) {
                view.onActionWithText(12, "");
                return true;
            } else {
                if (postType == 6 && post.videoEntity == null) {
                    view.onActionWithText(13, "");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the first stage that applies is started here. The image listener goes on to start the
     * record and video stages later.
     */
    private boolean startUploads() {
        if (uploadImages()) {
            return true;
        }

        if (uploadRecord()) {
            return true;
        }

        if (uploadVideo()) {
            return true;
        }
        return false;
    }

    /**
     * Runs once per send after the last upload stage. PostStateManager is released whether or not
     * logging was on.
     */
    private void onUploadsFinished() {
        if (logEnabled) {
            PostStateManager.getInstance().markEnd();
        }
        PostStateManager.release();

        if (resending) {
            sending = false;
        } else {
            doPost();
        }
    }

    private void doPost() {
        if (post == null) {
            return;
        }

        if (view != null) {
            view.refreshPost();
        }

        // The video tag goes into the content, and its preId goes into the post parameters.
        if (post.videoEntity != null) {
            post.content += post.videoEntity.buildTag();
            post.params.put("preId", post.videoEntity.preId);
        }

        if (!ListUtils.isEmpty(post.purchaseLinks)) {
            post.content += SnsPostEntity.concatLinkTags(post.purchaseLinks);
        }

        String url = null;
        // params starts empty. The reply branch fills it by hand, and an unknown type leaves url
        // null and params empty.
        Map<String, String> params = new HashMap<String, String>();
        switch (postType) {
            // Types 6, 100 and 2 all build vote-style parameters from the content and the vote
            // options.
            case 6:
            case 100:
                url = SnsPostEntity.buildPostUrl(post);
                params = GroupDetailEntity.getVotePostRequestParams(post.content, post.voteOptions);
                break;
            case 2:
                url = SnsPostEntity.buildPostUrl(post);
                params = GroupDetailEntity.getVotePostRequestParams(post.content, post.voteOptions);

                break;
            case 0:
                url = SnsPostEntity.buildPostUrl(post);
                params = GroupDetailEntity.getPostRequestParams(post.content);
                break;
            case 5:
                // request_from is added to post.params before buildPostUrl, which receives the
                // whole post.
                if (post != null && post.params != null) {
                    post.params.put("request_from", post.from);
                }
                url = SnsPostEntity.buildPostUrl(post);
                params = GroupDetailEntity.getPostRequestParams(post.content);
                url = url + "&media=" + post.media;
                break;
            case 3:
                // recordUrl is the record tag that uploadRecord's onSucceed set.
                post.content += post.recordUrl;
                url = SnsPostEntity.buildPostUrl(post);
                params = GroupDetailEntity.getPostRequestParams(post.content);
                break;
            case 101:
            case 102:
                // A reply to the main post and a reply to another reply use different URLs. Both
                // send contentWithoutPics and the imgTags collected in onPartFinished, not
                // content.
                if (post.isReplyMainPost()) {
                    url = SnsPostEntity.buildReplyTopicUrl(post);
                } else {
                    url = SnsPostEntity.buildReplyPostUrl(post);
                }
                // Concatenating with an empty string turns a null field into the text "null".
                params.put("content", post.contentWithoutPics + "");
                params.put("picUrl", post.imgTags + "");
                break;
            default:
                break;
        }
        HttpClient.postForm(url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // sending is cleared before the view check, so a new send is possible even if the
                // view was released meanwhile.
                sending = false;

                if (view == null) {
                    return;
                }

                if (response != null) {
                    try {
                        // getInt throws if errcode is missing or is not a number, which leads to
                        // code 5.
                        int code = response.getInt("errcode");

                        // The error code is stored on the post so the view can read it from the
                        // post it receives.
                        post.errcode = code;

                        if (code == 0) {
                            JSONObject data = response.optJSONObject("data");
                            // The success text depends on reply mode. When addCoins is greater
                            // than 0 it is appended; for example, 3 gives "发帖成功 金币+3".
                            String baseSuccessDesc = isReplyMode() ? "回复成功" : "发帖成功";
                            String successDesc = baseSuccessDesc;
                            int addCoin = 0;
                            if (data != null) {
                                addCoin = data.optInt("addCoins");
                            }
                            if (addCoin > 0) {
                                successDesc += " 金币+" + addCoin;
                            }
                            // On success the view gets code 0 with the response data, then the
                            // coin count, then the golden egg parsed from the whole response.
                            view.onActionWithPost(0, successDesc, post, data);
                            view.onActionCancelled(addCoin);
                            view.showGoldenEgg(GoldenEgg.parseGoldenEgg(response));
                        }
                        else if (code == SnsPostEntity.ERRCODE_VIDEO_TRANSCODING) {
                            view.onActionWithPost(17, "", post, null);
                        }
                        else {
                            // A missing errMessage falls back to "发送失败". Error code 10100 is
                            // reported as 18 and any other error as 1.
                            String msg = response.optString("errMessage");
                            if (TextUtils.isEmpty(msg)) {
                                msg = "发送失败";
                            }
                            if (code == 10100) {
                                view.onActionWithPost(18, msg, post, null);
                            } else {
                                view.onActionWithPost(1, msg, post, null);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.onActionWithPost(5, "", post, null);
                    }
                } else {
                    // A null response is reported as 5, the same code as a parse failure, while a
                    // network error is reported as 4.
                    view.onActionWithPost(5, "", post, null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                sending = false;
                if (view != null) {
                    view.onActionWithPost(4, "", post, null);
                }
            }
        }, this);

    }

    /**
     * Replies are the two types that skip the length check and use reply URLs in doPost.
     */
    private boolean isReplyMode() {
        return postType == 101 || postType == 102;
    }

    /**
     * Starts one upload for every image path. Progress and results come back through
     * uploadListener, which the constructor registered.
     */
    private boolean uploadImages() {
        if (post.imagePaths.size() > 0) {
            UploadManager.getInstance().startUpload(view.getContext(), post.imagePaths);

            if (view != null) {
                view.onActionClicked(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes [img] tags whose content is not an http url.
     */
    public String stripLocalImageTags(String postContent) {
        // Removes every [img]...[/img] whose content does not begin with "http". The lazy .+?
        // stops at the first [/img], and . does not match a newline. For example, a tag holding a
        // file path is removed, while a tag holding an http address is kept.
        String result = postContent.replaceAll("\\[img\\](?!(http)).+?\\[/img\\]", "");

        return result;
    }

    /**
     * Applies only to type 3 posts that have a recordInfo. It returns true once the task is
     * created, and its onSucceed chains on to the video stage.
     */
    private boolean uploadRecord() {
        if (postType == 3 && post != null && post.recordInfo != null) {
            recordTask = UploadManager.getInstance().createRecordRequest(post.recordInfo, new UploadCallback<RecordInfo>() {

                @Override
                public void onStart(int progressType, RecordInfo data) {
                    if (view != null) {
                        view.onActionClicked(1);
                        view.onActionValueChanged(1, 0.0F, JcnBizApplication
                                .getAppContext().getString(StringIds.post_uploading_audio));
                    }
                }

                @Override
                public void onProgress(int progressType, RecordInfo data, float progress) {
                    if (view != null) {
                        view.onActionValueChanged(progressType, progress, JcnBizApplication
                                .getAppContext().getString(StringIds.post_uploading_audio));
                    }
                }

                @Override
                public void onSucceed(int progressType, RecordInfo data) {

                    // recordUrl is set before the cancelled check, so it is kept even when the
                    // send was cancelled.
                    post.recordUrl = SnsPostEntity.buildRecordTag(post.recordInfo);
                    if (!cancelled) {
                        if (!uploadVideo()) {
                            if (view != null) {
                                view.onActionCountChanged(progressType, 16, "");
                            }

                            onUploadsFinished();
                        }
                    }
                }

                @Override
                public void onFailed(int progressType, RecordInfo data, String errMsg) {
                    // A failure ends the chain: sending is cleared and the post is not submitted.
                    sending = false;
                    if (view != null) {
                        view.onActionCountChanged(progressType, 15, errMsg);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private boolean uploadVideo() {
        // Uploads only a video whose url is still empty. A video that already has a url is skipped
        // and just tagged in doPost.
        if (post != null && post.videoEntity != null && TextUtils.isEmpty(post.videoEntity.url)) {
            videoTask = UploadManager.getInstance().createVideoRequest(post.videoEntity,
                    new UploadCallback<VideoEntity>() {

                        @Override
                        public void onStart(int progressType, VideoEntity data) {
                            if (view != null) {
                                view.onActionClicked(2);
                                // The starting progress comes from the entity's getStartProgress
                                // rather than 0.
                                view.onActionValueChanged(2, (float) post.videoEntity.getStartProgress(),
                                        JcnBizApplication
                                                .getAppContext().getString(StringIds.post_uploading_video));
                            }
                        }

                        @Override
                        public void onProgress(int progressType, VideoEntity data,
                                float progress) {
                            if (view != null) {
                                view.onActionValueChanged(2, progress,
                                        JcnBizApplication
                                                .getAppContext().getString(StringIds.post_uploading_video));
                            }
                        }

                        @Override
                        public void onSucceed(int progressType, VideoEntity data) {
                            if (view != null) {
                                // Code 16 is reported before the cancelled check, so the view sees
                                // it even after a cancel.
                                view.onActionCountChanged(2, 16, "");
                            }
                            if (!cancelled) {
                                onUploadsFinished();
                            }
                        }

                        @Override
                        public void onFailed(int progressType, VideoEntity data, String errMsg) {
                            sending = false;
                            if (view != null) {
                                // The upload's errMsg is replaced by a fixed message.
                                view.onActionCountChanged(2, 15, "视频上传失败");
                            }
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the first configured type maps to 100, and also when there is no usable order,
     * because 100 is the default.
     */
    public static boolean isSeniorPostType() {
        return getDefaultPostType() == 100;
    }

    public static int getDefaultPostType() {
        // Stays 100 when the preference is empty or malformed, or when its first name is not in
        // postTypeMap.
        int type = 100;

        List<String> order = getPostTypeOrder();
        if (!ListUtils.isEmpty(order)) {
            String name = order.get(0);
            if (postTypeMap.containsKey(name)) {
                type = postTypeMap.get(name);
            }
        }

        return type;
    }

    /**
     * Returns -1 for a name that is not in postTypeMap.
     */
    public static int getPostTypeCode(String name) {
        int type = -1;
        if (postTypeMap.containsKey(name)) {
            type = postTypeMap.get(name);
        }

        return type;
    }

    /**
     * Reads a JSON array of type names from the post_type_order preference. Gson returns null for
     * the empty default, and a malformed value also ends as null after the stack trace is printed.
     */
    public static List<String> getPostTypeOrder() {
        String ios = PrefUtils.getString("post_type_order", "");
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> typesDes = null;
        try {
            typesDes = new Gson().fromJson(ios, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return typesDes;
    }
}
