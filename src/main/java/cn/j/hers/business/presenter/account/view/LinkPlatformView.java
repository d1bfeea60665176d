/*
 * Only success and the end of loading are reported here; the status, avatar url and linked
 * accounts are passed raw for the screen to act on.
 */
package cn.j.hers.business.presenter.account.view;

/**
 * Login screen contract of AccountPresenter (password and third-party login).
 */
public interface LinkPlatformView {
    /**
     * @param status               the user's status from the server ("0" is a new account)
     * @param headUrl              the avatar url
     * @param meiXinConnectedUsers the linked accounts as JSON, or null
     */
    void onLoginSuccess(String status, String headUrl, String meiXinConnectedUsers);

    void hideLoading();
}
