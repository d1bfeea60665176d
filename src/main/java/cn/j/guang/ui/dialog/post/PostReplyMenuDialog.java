/*
 * Shows a bottom-sheet menu for one post reply, with reply, report, add-to-first-floor and cancel
 * actions. The PostDetailAdapter passed in acts as the callback. It binds the reply button,
 * handles reports, and says whether reply mode is on and whether adding to the first floor is
 * allowed. It also supplies the listener that performs that action. refreshStatus sets labels and
 * visibility once in onCreate, and the click handlers act on the same reply object.
 */
package cn.j.guang.ui.dialog.post;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.talrolor.guang.ui.adapter.PostDetailAdapter;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.hers.business.model.post.PostDetailReplyEntity;

/**
 * 帖子回复的操作菜单dialog
 */
public class PostReplyMenuDialog extends Dialog {
    private TextView replyView;
    private TextView reportView;
    private TextView cancelView;
    private TextView addToFirstFloorView;
    private View separatorView;
    private PostDetailReplyEntity reply;
    private PostDetailAdapter callback;

    public PostReplyMenuDialog(Context context, PostDetailReplyEntity reply, PostDetailAdapter callback) {
        super(context);
        this.reply = reply;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_item_postdetial, null);
        setContentView(dialogView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // The dialog is full width, sits at the bottom of the screen and uses
        // BottomDialogAnimation to slide in.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        dialogWindow.setWindowAnimations(R.style.BottomDialogAnimation);

        initViews();
    }

    private void initViews() {
        replyView = (TextView) findViewById(R.id.btn_reply);
        reportView = (TextView) findViewById(R.id.btn_report);
        addToFirstFloorView = (TextView) findViewById(R.id.add_to_firstfloor);
        cancelView = (TextView) findViewById(R.id.btn_cancel);
        separatorView = (View) findViewById(R.id.sep);
        refreshStatus();
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting does not dismiss the menu; any closing is left to the callback.
                if (callback != null)
                    callback.reportReply(reply);
            }
        });
    }

    private void refreshStatus() {
        // Statuses -4 and 2 both show the already-reported label.
        if (reply.status == -4 || reply.status == 2) {
            reportView.setText("已举报");
        } else {
            reportView.setText("举报");
        }
        // With a null callback, the reply button is not bound and the first-floor row keeps its
        // layout defaults.
        if (callback != null) {
            callback.bindReplyButton(replyView, reply);// 回复
            setupFirstFloorButton(reply, addToFirstFloorView, separatorView);// 加到1楼
        }
    }

    private void setupFirstFloorButton(final PostDetailReplyEntity reply, TextView addToFirstFloorView, View separatorView) {
        // The row is hidden in reply mode, when logged out, or when the add-to-first info is
        // missing or does not allow it. The null check on getAddToFirstInfo must come before
        // isAllowAddToFirst is called.
        if (callback.isReplyMode() || !UserSession.isLoggedIn() || callback.getAddToFirstInfo() == null || !callback.getAddToFirstInfo().isAllowAddToFirst()) {
            addToFirstFloorView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        } else {
            // The label reflects whether the reply is already on the first floor.
            addToFirstFloorView.setText(ActivityUtils.getString(getContext(), reply.isAddedToFirst() ? R.string.groupdetail_addtoped : R.string.groupdetail_addtop));
            addToFirstFloorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog closes first. An already-added reply then returns without calling
                    // the listener, so the action is never sent twice.
                    dismiss();
                    if (reply.isAddedToFirst()) {
                        return;
                    }
                    if (callback.getLikeListener() != null) {
                        callback.getLikeListener().onAddToFirst(reply);
                    }
                }
            });
            addToFirstFloorView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }
    }
}
