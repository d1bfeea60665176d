/*
 * Waits for one matching login event and passes its outcome to a LoginCallback. The constructor
 * records its creation time as an id and registers on the EventBus. Events whose id differs are
 * ignored, so the sender must tag events with getCreatedAt(). A matching index of 1 means success
 * and 2 means failure. Any matching event then drops the callback and unregisters.
 */
package cn.j.hers.business.presenter.account;

import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.util.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Single-use listener for login result events.
 *
 */
public class LoginResultWaiter {
    private LoginCallback presenter;
    private long createdAt;

    public LoginResultWaiter(LoginCallback callback) {
        this.presenter = callback;
        this.createdAt = System.currentTimeMillis();
        EventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusinessEvents.LoginEvent event) {
        if (event.getId() != createdAt) {
            return;
        }

        if (event.index == 1) {
            presenter.onLoginSuccess();
        } else if (event.index == 2) {
            presenter.onLoginFail();
        }
        // A matching event with any other index also ends the wait, without calling the callback.
        presenter = null;
        EventBus.unregister(this);
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
