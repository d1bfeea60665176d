/*
 * Hosts a reply-list fragment for one message sub-type and shows the upload progress and golden
 * egg views that the fragment drives through a Handler. The sub-type comes from the intent extra
 * set by start, defaulting to -1, and is passed with the handler to the fragment in
 * showListFragment during onPrepareViews. Leaving through back or the title button sets a static
 * PostListActivity flag and returns RESULT_OK.
 */
package cn.j.guang.ui.activity.msg;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.fragment.message.MsgListFragment;
import cn.j.guang.ui.fragment.message.MsgReplyFragment;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.j.hers.business.model.post.GoldenEgg;

/**
 * 消息列表页面
 */
public class MsgListActivity extends BaseActivity {

    private int subMsgListType;
    private LinearLayout uploadLayout;
    private NumberProgressBar progressBar;
    private TextView uploadTip;
    private LinearLayout goldViewLayout;
    private GoldenEggView goldEggView;
    /**
     * The "subMsgListType" extra set here is the key onPrepareGetIntent reads back.
     */
    public static void start(Fragment fragment, int subMsgListType, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MsgListActivity.class);
        intent.putExtra("subMsgListType", subMsgListType);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        subMsgListType = getIntent().getIntExtra("subMsgListType", -1);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_msg_list);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        initTitleBar();
        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        progressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) findViewById(R.id.uploadtip);
        goldViewLayout = (LinearLayout) findViewById(R.id.gold_view_layout);
        showListFragment();
    }

    /**
     * Message codes: 0 shows the upload layout, 1 expects an Object[] of a Float progress and a
     * String tip, 2 hides the layout and 3 carries a GoldenEgg; returning true marks each message
     * handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0://显示加载中的view
                    uploadLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    Object[] objs = (Object[]) msg.obj;
                    // A progress of 0.5f shows 50; a non-Float first element throws
                    // ClassCastException.
                    progressBar.setProgress((int) ((Float) objs[0] * 100));
                    uploadTip.setText((String) objs[1]);
                    break;
                case 2:
                    uploadLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    GoldenEgg goldenEgg = (GoldenEgg) msg.obj;
                    goldEggView = new GoldenEggView(MsgListActivity.this, goldenEgg, goldViewLayout);
                    goldViewLayout.addView(goldEggView);
                    goldViewLayout.setVisibility(View.VISIBLE);
                    break;

            }
            return true;
        }
    });


    private void showListFragment() {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        MsgListFragment bas = MsgReplyFragment.newInstance();
        // Passes the sub-type and the UI handler before the fragment is attached.
        bas.loadData("", null, handler, subMsgListType);
        ft.replace(R.id.fragment_container, bas);
        // Commits even after state is saved, so the transaction can be lost if the activity is
        // restored.
        ft.commitAllowingStateLoss();
    }

    private void initTitleBar() {
        showTitle(getString(R.string.msg_detail_title));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the static flag that MsgDetailActivity clears after deleting a message, then
        // returns RESULT_OK with the original intent.
        PostListActivity.msgTabFlag="1";
        setResult(RESULT_OK,getIntent());
        super.onBackPressed();
        finish();
    }
}
