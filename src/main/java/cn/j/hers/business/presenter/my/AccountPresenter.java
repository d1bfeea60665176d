/*
 * Sends account changes to the forum API and reports each outcome to one of two views. Nickname,
 * linked-account and logout results go to the account view, and avatar results go to the avatar
 * view; callers set both views through setters. An avatar update runs as a chain: the file is
 * checked locally, then uploaded through UploadManager. The returned URL is stored in a field and
 * posted to the modify-avatar endpoint. Every HttpClient call receives this presenter as its last
 * argument.
 */
package cn.j.hers.business.presenter.my;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.talrolor.hers.business.login.UserSession;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.setting.view.AccountView;
import cn.j.hers.business.presenter.my.setting.view.AvatarView;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理账户
 */
public class AccountPresenter extends BasePresenter {

    /**
     * The nickname handlers call this view without isValidView, so it has to be set before
     * updateNickname runs.
     */
    private AccountView accountView;
    public void setAccountView(AccountView accountView) {
        this.accountView = accountView;
    }

    /**
     * 修改昵称
     * @param nickname
     */
    public void updateNickname(String nickname) {
        // The signed value is both sent and later passed to onNicknameUpdated, so the view
        // receives the UrlSigner output rather than the raw nickname.
        final String encodedNickName = UrlSigner.sign(nickname);

        String url = AppConfig.forumUrl + "/api/accountFullInfo";
        Map<String, String> map = new HashMap<>();
        // Identity fields come from preferences with empty defaults, so a value that was never
        // stored is sent as an empty string rather than omitted.
        map.put("jcnappid", PrefUtils.getString("Member-miei", ""));
        map.put("jcnuserid", PrefUtils.getString("Member-jcnuserid", ""));
        map.put("nickName", encodedNickName);
        HttpClient.postForm(url, map,new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                Logger.log("---------------------------", "" + response);

                // errcode starts at 1, so a null response or a JSONException while reading errcode
                // ends in onNicknameError(1, ""). Only errcode 0 returns early with success.
                int errcode = 1;
                String errMessage = "";
                try {
                    if (response != null) {
                        errcode = response.getInt("errcode");
                        if (errcode == 0) {
                            accountView.onNicknameUpdated(encodedNickName);
                            return;
                        } else {
                            errMessage = response.optString("errMessage");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                accountView.onNicknameError(errcode, errMessage);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log("--------------------err-------", "" + error.toString());

                // Transport failures also use code 1, paired with the localized network-error
                // text, so code alone does not separate them from server errors.
                accountView.onNicknameError(1,
                                JcnBizApplication.getContext().getString(ResourceIds.StringIds.netlinkerror));
            }
        }, this);
    }

    /**
     * 检查 meixin 账号的关联状态
     * @param meixinUserid
     */
    public void checkMeixinConnected(String meixinUserid) {
        HttpClient.postJson(
                AppConfig.forumUrl + "/api/meixinConnectedAccount?meiXinUserId=" + meixinUserid,
                (JSONObject) null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null) {
                            // optInt yields 0 when errcode is absent, so such a response counts as
                            // bound. A null response produces no callback at all.
                            int errcode = response.optInt("errcode");
                            if (errcode == 0) {
                                if (isValidView(accountView)) {
                                    accountView.onBindSuccess();
                                }
                            } else {
                                String errMessage = response.optString("errMessage");
                                if (TextUtils.isEmpty(errMessage)) {
                                    errMessage = "";
                                }

                                if (isValidView(accountView)) {
                                    accountView.onBindError(errMessage + "");
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        accountView.onBindError("" + JcnBizApplication.getContext().getString(ResourceIds.StringIds.netlinkerror));
                    }
                }, this);
    }

    /**
     * 退出登录
     */
    public void logout() {
        HttpClient.getJsonObject(
                AppConfig.forumUrl + "/api/accountLogout",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JsonObject) response);
                    }

                    public void handleResponse(JsonObject response) {
                        if (response != null) {
                            // Gson get returns null for a missing key, so a non-null response is
                            // expected to carry errcode, and errMessage as well when errcode is
                            // non-zero.
                            int errcode = response.get("errcode").getAsInt();
                            if (errcode == 0) {
                                if (isValidView(accountView)) {
                                    accountView.onLogoutSuccess();
                                }
                            } else {
                                if (isValidView(accountView)) {
                                    accountView.showMessage(response.get("errMessage").getAsString());
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        accountView.showMessage("" + JcnBizApplication.getContext().getString(ResourceIds.StringIds.netlinkerror));
                    }
                }, this);
    }


    /**
     * Holds the URL from the last successful upload, so the modify-avatar callback can store and
     * report it after its own request finishes.
     */
    private AvatarView avatarView;
    private String avatarUrl;

    public void setAvatarView(AvatarView avatarView){
        this.avatarView = avatarView;
    }

    /**
     * 上传图片
     */
    public void uploadAvatar(String filePath) {
        // Rejected files never reach UploadManager, because validateAvatar has already told the
        // view why.
        if (!validateAvatar(filePath)) {
            return;
        }
        UploadManager manager = UploadManager.getInstance();
        // On success the URL is stored before modifyAvatar is called, so the field is set by the
        // time the modify callback reads it.
        manager.createFileRequest(6, filePath, new UploadCallback<String>() {
            @Override
            public void onSucceed(int type, String url) {
                avatarUrl = url;
                modifyAvatar(url);
            }

            @Override
            public void onFailed(int type, String path, String failReason) {
                if (isValidView(avatarView)) {
                    avatarView.onAvatarError(failReason);
                }
            }

            // Start and progress events are ignored, so the view hears only the final success or
            // failure.
            @Override
            public void onStart(int type, String filePath) {

            }

            @Override
            public void onProgress(int type, String filePath, float percent) {

            }
        });
    }

    /**
     * Runs two checks in order. A path that is not an image fails with a fixed message; a file
     * above 200 * 1024 = 204,800 bytes fails with an empty message. For example, a 250 KB JPEG
     * passes the first check, but 256,000 > 204,800 rejects it.
     */
    private boolean validateAvatar(String filePath) {
        if (!ImageUtils.isImageFile(filePath)) {
            if (isValidView(avatarView)) {
                avatarView.onAvatarError("不支持动态图片");
            }
            return false;
        } else {
            File file = new File(filePath);
            long size = FileUtils.getFileSize(file);
            if (size > 200 * 1024) {
                if (isValidView(avatarView)) {
                    avatarView.onAvatarError("");
                }
                return false;
            }
        }
        return true;
    }


    private void modifyAvatar(String avatarUrl) {
        // The upload URL is percent-encoded because it travels as a query parameter, and this
        // reassigns the parameter to its encoded form.
        avatarUrl = URLEncoder.encode(avatarUrl);
        StringBuilder builder = new StringBuilder(AppConfig.forumUrl).append("/api/modifyAvatar?avatarUrl=" + avatarUrl);
        // The URL passes through UrlSigner.appendFromParam with an empty second argument before
        // the bodiless POST.
        HttpClient.postJson(UrlSigner.appendFromParam(builder, ""), (JSONObject) null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                try {
                    // A missing errcode, or a missing errMessage on failure, throws JSONException,
                    // which ends in onAvatarError with an empty message.
                    int errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        // Reads the field rather than the parameter, so the session and the view
                        // receive the unencoded upload URL.
                        UserSession.setPortrait(AccountPresenter.this.avatarUrl);
                        if (isValidView(avatarView)) {
                            avatarView.onAvatarUpdated(AccountPresenter.this.avatarUrl);
                        }
                    } else {
                        if (isValidView(avatarView)) {
                            avatarView.onAvatarError(response.getString("errMessage"));
                        }
                    }
                } catch (JSONException e) {
                    if (isValidView(avatarView)) {
                        avatarView.onAvatarError("");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures reach the avatar view as an empty error message.
                if (isValidView(avatarView)) {
                    avatarView.onAvatarError("");
                }
            }
        }, this);
    }
}
