/*
 * Shows a user's card inside a live room. create builds the dialog and binds the card and the live
 * detail once. bind chooses which actions to show: none of follow, report or silence appear for
 * the user's own card. Clicks pass the card's user id to the listener. The screen that handles
 * them calls back setFollowState, onReported or onForbidden to update the card in place.
 */
package cn.j.guang.ui.dialog.card;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import cn.j.guang.R;
import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.UserCardEntity;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.talrolor.hers.business.login.UserSession;

/**
 * The card of a user in a live room: avatar, name, fans and follow counts, and the actions
 * (follow, home page, report, and silence for a room admin), all handed to the listener.
 */
public class UserCardDialog extends Dialog implements View.OnClickListener {

    public interface UserCardDialogListener {
        void onReportClick();

        void onFansClick(long userId);

        void onFollowListClick(long userId);

        void onHomePageClick(long userId);

        /** alreadyAttention: the user is followed now, so the click unfollows. */
        void onFollowClick(long userId, boolean alreadyAttention);

        void onForbidClick(long userId, long liveId);
    }

    private final UserCardEntity card;
    private final LiveDetailEntity liveDetail;
    private final UserCardDialogListener listener;
    private TextView reportText, forbidText;

    /**
     * The constructor is private; create is the only way to get a dialog with its views set and
     * bound.
     */
    private UserCardDialog(Context context, UserCardEntity card, LiveDetailEntity liveDetail, UserCardDialogListener listener) {
        super(context);
        this.card = card;
        this.liveDetail = liveDetail;
        this.listener = listener;
    }

    public static UserCardDialog create(Context context, UserCardEntity card, LiveDetailEntity liveDetail, UserCardDialogListener listener) {
        UserCardDialog dialog = new UserCardDialog(context, card, liveDetail, listener);
        // The title feature must be requested before setContentView. bind comes last because it
        // looks up the views from that layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_card);
        dialog.setCanceledOnTouchOutside(true);
        dialog.bind();
        return dialog;
    }

    private void bind() {
        boolean hasUser = card != null && card.user != null;
        // The own card is found by comparing the user id, as text, with the session's user id.
        boolean self = hasUser && String.valueOf(card.user.id).equals(UserSession.getUserId());
        if (hasUser) {
            ImageLoader.loadImage((SimpleDraweeView) findViewById(R.id.user_card_avatar), card.user.headUrl);
            ((TextView) findViewById(R.id.user_card_nickname)).setText(card.user.nickName);
            ((TextView) findViewById(R.id.user_card_description)).setText(card.user.description);
        }
        TextView fans = (TextView) findViewById(R.id.user_card_fans);
        TextView follows = (TextView) findViewById(R.id.user_card_follows);
        TextView follow = (TextView) findViewById(R.id.user_card_follow);
        reportText = (TextView) findViewById(R.id.user_card_report);
        forbidText = (TextView) findViewById(R.id.user_card_forbid);
        // With no card both counts show 0.
        fans.setText(getContext().getString(R.string.user_card_fans, card == null ? 0 : card.fansCount));
        follows.setText(getContext().getString(R.string.user_card_follows, card == null ? 0 : card.attentionUserCount));
        // A followed user's button offers to unfollow; otherwise it offers to follow.
        follow.setText(card != null && card.alreadyAttention ? R.string.myinfocenter_funcbar_follow_cancel : R.string.myinfocenter_followlist);
        follow.setVisibility(hasUser && !self ? View.VISIBLE : View.GONE);
        reportText.setVisibility(hasUser && !self ? View.VISIBLE : View.GONE);
        // Silence is offered only when the live detail has admin privileges and
        // checkSilencePermission allows it, and never on the own card.
        boolean admin = liveDetail != null && liveDetail.liveAdminPrivileges != null && liveDetail.checkSilencePermission();
        forbidText.setVisibility(hasUser && !self && admin ? View.VISIBLE : View.GONE);
        // A user who is already silenced, or a room already reported, starts with that action
        // shown as done and disabled.
        if (card != null && card.isSilenced()) {
            onForbidden();
        }
        if (liveDetail != null && liveDetail.isReported()) {
            onReported();
        }
        fans.setOnClickListener(this);
        follows.setOnClickListener(this);
        follow.setOnClickListener(this);
        reportText.setOnClickListener(this);
        forbidText.setOnClickListener(this);
        findViewById(R.id.user_card_homepage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a listener or a card user, every click does nothing.
        if (listener == null || card == null || card.user == null) {
            return;
        }
        long userId = card.user.id;
        int id = v.getId();
        if (id == R.id.user_card_fans) {
            listener.onFansClick(userId);
        } else if (id == R.id.user_card_follows) {
            listener.onFollowListClick(userId);
        } else if (id == R.id.user_card_homepage) {
            listener.onHomePageClick(userId);
        } else if (id == R.id.user_card_follow) {
            // The follow state from before the click is passed on, and the card closes at once.
            // The new state arrives later through setFollowState.
            listener.onFollowClick(userId, card.alreadyAttention);
            dismiss();
        } else if (id == R.id.user_card_report) {
            listener.onReportClick();
        } else if (id == R.id.user_card_forbid) {
            // liveId is 0 when no live detail was given.
            listener.onForbidClick(userId, liveDetail == null ? 0 : liveDetail.liveId);
        }
    }

    /** The follow state of a user changed: the card of that user shows it. */
    public void setFollowState(String userId, boolean followed) {
        // Updates for other users are ignored. The id is compared as text, for example "42" with
        // user id 42.
        if (card == null || card.user == null || !String.valueOf(card.user.id).equals(userId)) {
            return;
        }
        card.alreadyAttention = followed;
        ((TextView) findViewById(R.id.user_card_follow)).setText(followed ? R.string.myinfocenter_funcbar_follow_cancel : R.string.myinfocenter_followlist);
    }

    /** The report went through: the report action is shown as done. */
    public void onReported() {
        // Relies on bind having set reportText. create always runs bind before returning the
        // dialog.
        reportText.setText(R.string.user_card_reported);
        reportText.setEnabled(false);
    }

    /** The user was silenced in this room. */
    public void onForbidden() {
        if (card != null) {
            // The card object is marked as silenced, so the state stays with it if the card is
            // used again.
            card.setSilenced(true);
        }
        forbidText.setText(R.string.user_card_forbidden);
        forbidText.setEnabled(false);
    }
}
