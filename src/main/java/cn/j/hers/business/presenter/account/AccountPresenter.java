/*
 * Runs the account flows: password login, third-party platform linking, password change, logout
 * and registration. Each flow posts to a forum endpoint through HttpClient and reports the result
 * to its own attached view. Views are attached by setters and cleared by reset. Every entry point
 * and every callback first checks its view and does nothing when it is null, so replies that
 * arrive after reset are dropped. On a successful login or link, the user object under the reply's
 * data is saved through UserSession, any link button status is posted on BusinessEvents, and the
 * static loginListener receives result 1. QQ, Weibo and WeChat authorization pass the handler to
 * AuthDialogManager, and its messages feed bindPlatform.
 */
package cn.j.hers.business.presenter.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.group.GroupDetailEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.presenter.account.view.AccountView;
import cn.j.hers.business.presenter.account.view.ChangePwdView;
import cn.j.hers.business.presenter.account.view.LinkPlatformView;
import cn.j.hers.business.presenter.account.view.LoginListener;
import cn.j.hers.business.presenter.account.view.LogoutView;
import cn.obrovel.business.service.AuthDialogManager;
import cn.obrovel.business.service.CipherHelper;
import cn.obrovel.business.service.StatsRecorder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountPresenter {
    /**
     * One view per flow: linkView serves loginByPassword and linkPlatform, passwordView serves
     * changePassword, logoutView serves logout, and accountView serves the platform authorization,
     * bind and register flows.
     */
    private LinkPlatformView linkView;
    private ChangePwdView passwordView;
    private LogoutView logoutView;
    private AccountView accountView;

    public AccountPresenter() {
    }

    public void setLinkView(LinkPlatformView linkView) {
        this.linkView = linkView;
    }

    public void setPasswordView(ChangePwdView pwdView) {
        this.passwordView = pwdView;
    }

    public void setLogoutView(LogoutView logoutView) {
        this.logoutView = logoutView;
    }

    public void setAccountView(AccountView accountView) {
        this.accountView = accountView;
    }

    /**
     * After this, in-flight callbacks hit their null checks and do nothing. The shared
     * AuthDialogManager singleton is also reset, which affects every presenter that uses it.
     */
    public void reset() {
        accountView = null;
        linkView = null;
        logoutView = null;
        passwordView = null;
        AuthDialogManager.getInstance().reset();
    }

    /**
     * A null context makes this a no-op instead of throwing, so callers can pass a context that
     * may be absent.
     */
    public static void showToast(Context context, String error) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int id) {
        // Resolves the string resource through ActivityUtils, then shows it through the String
        // overload.
        showToast(context, ActivityUtils.getString(context, id));
    }

    // 账号登录
    public void loginByPassword(String account, final String password, String isValid, String conText) {
        // isValid chooses the endpoint through UserCenterInfo.buildPassWordUrl, and account is
        // sent unchanged as userSign.
        if (linkView == null) {
            return;
        }

        String apiUrl = UserCenterInfo.buildPassWordUrl(isValid);
        Map<String, String> params = new HashMap<String, String>();

        params.put("userSign", account);

        // The password is encoded as UTF-8 and encrypted by CipherHelper before it goes into the
        // form as passWord. If the encoding throws, bytes stays null and that null is passed to
        // encrypt.
        byte[] bytes = null;
        try {
            bytes = password.getBytes("UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("passWord", CipherHelper.getInstance().encrypt(bytes));

        // The listener casts the reply to an org.json JSONObject, so postForm must deliver that
        // type here or a ClassCastException is thrown.
        HttpClient.postForm(apiUrl, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // Checked again because reset may have cleared the view while the request was in
                // flight.
                if (linkView == null) {
                    return;
                }
                linkView.hideLoading();
                Logger.log("---------------------------", "" + response);

                if (response == null) {
                    return;
                }

                handleLoginResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (linkView == null) {
                    return;
                }
                // On a network failure, loading is hidden and the netlinkerror string resource is
                // toasted on the application context.
                linkView.hideLoading();

                showToast(JcnBizApplication.getContext(), ResourceIds.StringIds.netlinkerror);

            }
        }, JcnBizApplication.getContext());

    }

    /**
     * Handles a password-login reply. Success requires errcode to be the string "0"; otherwise
     * errMessage is toasted and loading is hidden. onLoginSuccess on linkView runs whenever
     * errcode is "0". If data.user is missing, nothing is saved, no listener is told, and status
     * and head URL are passed as null. The network type is then recorded through StatsRecorder.
     */
    private void handleLoginResponse(JSONObject response) {
        if (linkView == null) {
            return;
        }

        // errcode is compared as a string, so a reply without errcode (optString gives "") counts
        // as a failure. linkPlatform uses optInt instead, where a missing errcode reads as 0 and
        // counts as success.
        String errcode = response.optString("errcode");
        String headUrl = null;
        String userStatus = null;
        if (!"0".equals(errcode)) {
            String errMsg = response.optString("errMessage");
            Toast.makeText(JcnBizApplication.getContext(), errMsg, Toast.LENGTH_SHORT).show();
            linkView.hideLoading();
            return;
        }
        if (response.optJSONObject("data") != null && response.optJSONObject("data").optJSONObject("user") != null) {
            Toast.makeText(JcnBizApplication.getContext(), "", Toast.LENGTH_SHORT).show();
            JSONObject user = response.optJSONObject("data").optJSONObject("user");
            String userId = user.optString("");
            headUrl = user.optString("headUrl");
            String platformStr = user.optString("platformStr");
            userStatus = user.optString("status");
            String nickName = user.optString("nickName");
            String userLevel = user.optString("level");
            JSONArray userLabels = user.optJSONArray("userLabels");
            String userLabelStr = null;
            if (userLabels != null) {
                // The labels are kept as the array's JSON text, or null when the array is absent.
                userLabelStr = userLabels.toString();
            }
            // linkBtnStatus is an optional sibling of user under data. When it is present, its two
            // fields are copied into a LinkBtnStatus and published through LinkStatusStore.
            JSONObject statusObj = response.optJSONObject("data").optJSONObject("linkBtnStatus");
            if (statusObj != null) {
                GroupDetailEntity.LinkBtnStatus btnEntity = new GroupDetailEntity.LinkBtnStatus();
                btnEntity.linkBtnStatus = statusObj.optString("linkBtnStatus");
                btnEntity.text = statusObj.optString("text");
                BusinessEvents.LinkStatusStore.post(btnEntity);
            }

            UserSession.saveAccount(userId, userStatus, nickName, headUrl, platformStr, userLevel, userLabelStr);
            // loginListener is static, so result 1 reaches whichever listener was last assigned,
            // across all presenter instances.
            if (loginListener != null) {
                loginListener.onLoginResult(1);
            }

        }

        linkView.onLoginSuccess(userStatus, headUrl, null);

        StatsRecorder.recordEnvironment(NetworkUtils.getNetworkName(NetworkUtils.getNetworkType(JcnBizApplication.getContext())),
                JcnBizApplication.getContext());
    }

    // //授权类型：QQ登录：0 ，新浪微博：2， 微信：1
    public void linkPlatform(final int type, String userSign, String accessToken, String groupId, String isValid) {
        if (linkView == null) {
            return;
        }
        String platformName;
        // Any type other than 0, 1 or 2 falls back to the qq path segment, the same as type 0.
        switch (type) {
            case 0:
                platformName = "qq";
                break;
            case 1:
                platformName = "weixin";
                break;
            case 2:
                platformName = "weibo";
                break;
            default:
                platformName = "qq";
                break;
        }

        // A null groupId becomes empty, so the query ends in groupId= rather than groupId=null.
        if (groupId == null) {
            groupId = "";
        }

        // The access token and groupId are appended to the query string, and the token is also
        // sent again as a form field.
        String apiUrl = AppConfig.forumUrl + "/api/platformLinkIn/" + platformName + "?token="
                + accessToken + "&groupId=" + groupId;

        Map<String, String> params = new HashMap<String, String>();
        // jcnappid comes from a stored preference, with an empty default. jcnuserid takes the
        // isValid argument here, while bindPlatform and registerAccount read it from preferences.
        params.put("jcnappid", PrefUtils.getString("Member-miei", ""));
        params.put("jcnuserid", isValid);
        params.put("userSign", userSign);
        params.put("token", accessToken);

        HttpClient.postForm(apiUrl, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            // This callback has no linkView check of its own. handleLinkResponse does that check,
            // so the error toasts still appear after reset.
            public void handleResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                // optInt yields 0 when errcode is missing, so such a reply is handled as a
                // success.
                int errorCode = response.optInt("errcode");
                if (errorCode == 0) {
                    handleLinkResponse(response);

                } else {
                    String errMsg = response.optString("errMessage");
                    showToast(JcnBizApplication.getContext(), errMsg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(JcnBizApplication.getContext(), ResourceIds.StringIds.netlinkerror);
            }
        }, JcnBizApplication.getContext());
    }

    /**
     * Follows the same account-saving steps as handleLoginResponse. Here the network stats are
     * recorded only when data.user is present, and the meiXinConnectedUsers array under data, if
     * any, is handed to onLoginSuccess as JSON text.
     */
    private void handleLinkResponse(JSONObject response) {
        if (linkView == null) {
            return;
        }

        showToast(JcnBizApplication.getContext(), "");

        JSONObject userInfo = response.optJSONObject("data");

        String headUrl = null;
        String userStatus = null;
        if (userInfo != null && userInfo.optJSONObject("user") != null) {
            JSONObject user = userInfo.optJSONObject("user");
            String userId = user.optString("");
            headUrl = user.optString("headUrl");
            String platformStr = user.optString("platformStr");
            userStatus = user.optString("status");
            String nickName = user.optString("nickName");
            String userLevel = user.optString("level");
            JSONArray userLabels = user.optJSONArray("userLabels");
            String userLabelStr = null;
            if (userLabels != null) {
                userLabelStr = userLabels.toString();
            }
            UserSession.saveAccount(userId, userStatus, nickName, headUrl, platformStr, userLevel, userLabelStr);
            JSONObject statusObj = userInfo.optJSONObject("linkBtnStatus");
            if (statusObj != null) {
                GroupDetailEntity.LinkBtnStatus btnEntity = new GroupDetailEntity.LinkBtnStatus();
                btnEntity.linkBtnStatus = statusObj.optString("linkBtnStatus");
                btnEntity.text = statusObj.optString("text");
                BusinessEvents.LinkStatusStore.post(btnEntity);
            }

            if (loginListener != null) {
                loginListener.onLoginResult(1);
            }
            StatsRecorder.recordEnvironment(NetworkUtils.getNetworkName(NetworkUtils.getNetworkType(JcnBizApplication.getContext())),
                    JcnBizApplication.getContext());
        }

        JSONArray obj = null;
        if (response.optJSONObject("data") != null
                && response.optJSONObject("data").optJSONArray("meiXinConnectedUsers") != null) {
            obj = response.optJSONObject("data").optJSONArray("meiXinConnectedUsers");
            Logger.log("meiXinConnectedUsers", "-" + obj.toString());
        }

        // Example: data with a user but no meiXinConnectedUsers gives onLoginSuccess(status,
        // headUrl, null); data with neither gives onLoginSuccess(null, null, null).
        linkView.onLoginSuccess(userStatus, headUrl, obj != null ? obj.toString() : null);
    }

    // 更改密码
    public void changePassword(String oldPwd, String newPwd, String confirmPwd) {
        if (passwordView == null) {
            return;
        }

        // Checks run in order: any empty field, then the new password differing from its
        // confirmation, then the new password equal to the old. Each failure shows its own message
        // and stops before loading appears. Example: old "a", new "b", confirm "c" fails the
        // second check.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            passwordView.showError("您的输入有误，请检查后重试");
            return;
        }

        if (!newPwd.equals(confirmPwd)) {
            passwordView.showError("两次输入的新密码不一致，请重试");
            return;
        }

        if (newPwd.equals(oldPwd)) {
            passwordView.showError("新密码和旧密码一致，不用更改");
            return;
        }

        // Loading is shown only after validation passes, and both callbacks hide it again.
        passwordView.showLoading();

        String apiUrl = AppConfig.forumUrl + "/api/accountPwdChange";
        Map<String, String> params = new HashMap<String, String>();
        byte[] oldPwdByte = null;
        // An encoding exception is swallowed here and leaves the byte array null, and that null is
        // still passed to encrypt.
        try {
            oldPwdByte = oldPwd.getBytes("UTF8");
        } catch (Exception e) {

        }

        byte[] newPwdByte = null;
        try {
            newPwdByte = newPwd.getBytes("UTF8");
        } catch (Exception e) {

        }

        String oldPwdStr = CipherHelper.getInstance().encrypt(oldPwdByte);
        String newPwdStr = CipherHelper.getInstance().encrypt(newPwdByte);

        // The old password goes out as passWord and the new one as newPassWord, both encrypted.
        params.put("passWord", oldPwdStr);
        params.put("newPassWord", newPwdStr);

        HttpClient.postForm(apiUrl, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                if (passwordView == null) {
                    return;
                }
                passwordView.hideLoading();
                if (response == null) {
                    return;
                }

                // A missing errcode reads as 0 through optInt and is reported as onChangeSuccess.
                int errorCode = response.optInt("errcode");
                if (errorCode == 0) {
                    passwordView.onChangeSuccess();
                } else {
                    String errMsg = response.optString("errMessage");
                    passwordView.showError(errMsg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (passwordView == null) {
                    return;
                }
                passwordView.hideLoading();

                passwordView.showError("");
            }
        }, passwordView.getContext());
    }

    public void logout() {
        if (logoutView == null) {
            return;
        }

        String apiUrl = AppConfig.forumUrl + "/api/accountLogout";
        // The logout request uses getJsonObject, and its reply is cast to a Gson JsonObject, not
        // an org.json JSONObject. That is why the fields are read as JsonElement.
        HttpClient.getJsonObject(apiUrl, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JsonObject) response);
            }

            public void handleResponse(JsonObject response) {
                if (response == null || logoutView == null) {
                    return;
                }

                // A missing errcode counts as a failure here. A failure without errMessage shows
                // nothing at all.
                JsonElement errorCode = response.get("errcode");
                if (errorCode != null && errorCode.getAsInt() == 0) {
                    logoutView.onLogoutSuccess();
                } else {
                    JsonElement errorMessage = response.get("errMessage");
                    if (errorMessage != null) {
                        logoutView.showError(errorMessage.getAsString());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (logoutView != null) {
                    // A logoutView that is still attached gets the fixed "退出登录失败" message on a
                    // network error.
                    logoutView.showError("退出登录失败");
                }
            }
        }, JcnBizApplication.getContext());

    }

    public void loginQq() {
        if (accountView == null) {
            return;
        }

        // The accountView's context is cast to Activity, so it must be an Activity. The
        // authorization result comes back as a message on handler, which calls bindPlatform.
        AuthDialogManager.getInstance().authorizeWithHandler((Activity) accountView.getContext(), null, null, handler);
    }

    public void loginWeibo() {
        if (accountView == null) {
            return;
        }
        // Weibo goes through authorize instead of authorizeWithHandler, with the same handler.
        AuthDialogManager.getInstance().authorize((Activity) accountView.getContext(), null, null, handler);
    }

    public void loginWeixin() {
        if (accountView == null) {
            return;
        }
        // WeChat goes through authorizeWechat with the same handler.
        AuthDialogManager.getInstance().authorizeWechat((Activity) accountView.getContext(), null, null, handler);
    }

    public void bindPlatform(int platformType, String userSign) {
        if (accountView == null) {
            return;
        }
        String url = null;
        // Type 0 maps to the qq link endpoint and type 2 to the weibo one; no other type sets a
        // URL.
        switch (platformType) {
            case 0:
                url = AppConfig.forumUrl + "/api/platformLinkIn/qq";
                break;
            case 2:
                url = AppConfig.forumUrl + "/api/platformLinkIn/weibo";
                break;
            default:
                break;
        }

        Map<String, String> params = new HashMap<String, String>();
        // Both ids come from stored preferences and default to empty strings.
        params.put("jcnappid", PrefUtils.getString("Member-miei", ""));
        params.put("jcnuserid", PrefUtils.getString("Member-jcnuserid", ""));
        params.put("userSign", userSign);

        HttpClient.postForm(url, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                Logger.log("---------------------------", "" + response);
                if (response == null) {
                    return;
                }
                // The response is logged before the view check, so it is logged even after reset.
                if (accountView == null) {
                    return;
                }
                int errorCode = response.optInt("errcode");
                if (errorCode == 0) {
                    // 保存用户信息

                    String headUrl = null;
                    String userStatus = null;
                    if (response.optJSONObject("data") != null
                            && response.optJSONObject("data").optJSONObject("user") != null) {
                        JSONObject user = response.optJSONObject("data").optJSONObject("user");
                        String userId = user.optString("");
                        headUrl = user.optString("headUrl");
                        String platformStr = user.optString("platformStr");
                        userStatus = user.optString("status");
                        String nickName = user.optString("nickName");
                        String userLevel = user.optString("level");
                        JSONArray userLabels = user.optJSONArray("userLabels");
                        String userLabelStr = null;
                        if (userLabels != null) {
                            userLabelStr = userLabels.toString();
                        }
                        UserSession.saveAccount(userId, userStatus, nickName, headUrl, platformStr, userLevel, userLabelStr);

                    }

                    // A user status of "0" is treated as a new account and routed to
                    // onRegisterSuccess with the head URL. Any other value goes to onLoginSuccess,
                    // including null when data.user is absent.
                    if ("0".equals(userStatus)) {
                        accountView.onRegisterSuccess(headUrl);
                    } else {
                        accountView.onLoginSuccess();
                    }

                } else {
                    String errMsg = response.optString("errMessage");
                    accountView.showError(errMsg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (accountView == null) {
                    return;
                }

                accountView.showError("");
            }
        }, this);
    }

    // 注册账号
    public void registerAccount(String account, String pwd, String confirmPwd) {
        if (accountView == null) {
            return;
        }

        // Validation stops at the first failure. Empty fields are checked first, then a mismatched
        // confirmation; no loading state is shown in this flow.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirmPwd)) {
            accountView.showError("您的输入有误，请检查后重试");
            return;
        }

        if (!pwd.equals(confirmPwd)) {
            accountView.showError("两次输入的密码不一致，请重试");
            return;
        }

        String apiUrl = AppConfig.forumUrl + "/api/accountAdd";
        Map<String, String> params = new HashMap<String, String>();

        params.put("jcnappid", PrefUtils.getString("Member-miei", ""));
        params.put("jcnuserid", PrefUtils.getString("Member-jcnuserid", ""));
        params.put("userSign", account);
        // Here the password string itself is passed to encrypt, whereas the other flows pass its
        // UTF-8 bytes.
        params.put("passWord", CipherHelper.getInstance().encrypt(pwd));

        HttpClient.postForm(apiUrl, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                Logger.log("---------------------------", "" + response);
                if (response == null) {
                    return;
                }
                if (accountView == null) {
                    return;
                }
                int errorCode = response.optInt("errcode");
                if (errorCode == 0) {
                    // 保存用户信息

                    JSONObject data = response.optJSONObject("data");
                    // The registration reply carries userId, userStatus and level directly under
                    // data. Nickname, head URL, platform and labels are saved as empty strings.
                    if (data != null) {
                        UserSession.saveAccount(data.optString("userId"), data.optString("userStatus"), "", "", "",
                                data.optString("level"), "");

                    }

                    // onLoginSuccess runs whenever errcode reads as 0, even if data is absent and
                    // nothing was saved.
                    accountView.onLoginSuccess();
                } else {
                    String errMsg = response.optString("errMessage");
                    accountView.showError(errMsg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (accountView == null) {
                    return;
                }
                accountView.showError("");
            }
        }, accountView.getContext());
    }

    /**
     * Public and static, and may be null. When set, it receives onLoginResult(1) after a password
     * login or platform link saves an account.
     */
    public static LoginListener loginListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the presenter.
     * Each message goes to bindPlatform with what as the platform type and obj cast to the user
     * sign string.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.log("------", msg.obj + "" + msg.what);
            bindPlatform(msg.what, (String) msg.obj);
        }
    };
}
