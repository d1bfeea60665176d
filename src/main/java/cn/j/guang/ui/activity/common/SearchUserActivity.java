package cn.j.guang.ui.activity.common;

import android.content.Intent;

import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.user.User;

/**
 * 搜索用户界面
 */
public class SearchUserActivity extends SearchActivity {

    /**
     * True when the caller wants the selected user returned, for example to insert a mention.
     */
    private boolean startedForResult = false;

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Forces the user search type (2) before SearchActivity reads the extra.
        intent.putExtra(searchTypeExtra, 2);
        startedForResult = intent.getBooleanExtra("exb_started_for_result", false);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    public void openUser(User user) {

        if (startedForResult) {
            returnUserResult(user);
        } else {
            super.openUser(user);
        }
    }

    /**
     * The user goes back as "exo_user", and under the blank key that the reply boxes read. The event is
     * sent as "post_at_user" when request_from is "group_post" or "stream_post", and as "reply_at_user" otherwise.
     */
    private void returnUserResult(User user) {
        Intent intent = new Intent();
        intent.putExtra("exo_user", user);
        intent.putExtra("", user);
        setResult(RESULT_OK, intent);
        finish();

        if ("group_post".equals(request_from) || "stream_post".equals(request_from)) {
            EventReporter.reportEventType(this, "post_at_user", "search");
        } else {
            EventReporter.reportEventType(this, "reply_at_user", "search");
        }
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
