/*
 * Lets a user enter a contest group with a single image or video and upload it. The picked item
 * arrives through onActivityResult, is shown in previewLayout, and moves the screen to step 1,
 * where the confirm button hands off to the presenter. During upload the onAction callbacks update
 * the uploading panel, and onActionWithPost either opens the posted entry or reports an error. A
 * dim-screen wake lock is held only between onResume and onPause.
 */
package cn.j.guang.ui.activity.post;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.fragment.post.UploadingFragment;
import cn.j.guang.ui.fragment.post.UploadingImgFragment;
import cn.j.guang.ui.view.post.MultiPlayerPreviewLayout;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;
import cn.j.hers.business.presenter.post.PostPresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Contest entry screen. Step 0 picks one image or one video, step 1 previews it, and submit goes
 * through PostPresenter, which calls back getPost and the onAction methods.
 */
public class TakeCompetitionActivity extends BaseActivity implements PostActionView {


    /**
     * Contest group id from the launching intent, sent as groupId in the post params.
     */
    private String groupId;
    /**
     * Rule id from the intent, 0 when absent.
     */
    private long gameRuleId;
    private MultiPlayerPreviewLayout previewLayout;
    private LinearLayout chooseLayout;
    private RelativeLayout makeSureLayout;
    private PostPresenter presenter;
    /**
     * Read with a default of false, so it is never null; it chooses the post's from value in
     * getPost.
     */
    private Boolean isFromVote;
    private UploadingFragment uploadingFragment;
    /**
     * 0 shows the choose layout and 1 the confirm layout with the preview; it is changed only
     * through setStep.
     */
    private int step = 0;// 0,1
    /**
     * Acquired in onResume and released in onPause, so each release matches one acquire.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean submitting = false;
    /**
     * Shown as the contest title in the layout.
     */
    private String groupTitle;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.take_competition_activity);
        setSwipeBackEnable(false);
        // Built with this activity as its PostActionView.
        presenter = new PostPresenter(this);
    }


    @Override
    protected boolean onPrepareGetIntent(Intent data) {
        groupId = data.getStringExtra("groupId");
        groupTitle = data.getStringExtra("groupTitle");
        gameRuleId = data.getLongExtra("gameRuleId", 0);
        isFromVote = data.getBooleanExtra("isFromVote", false);
        return super.onPrepareGetIntent(data);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, though dimmed, while this screen is in the
        // foreground; the tag is only a label.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hers");

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        showTitle("参加比赛");

        showRightText(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TakeCompetitionActivity.this, PostDetailActivity.class);
                intent.putExtra("", gameRuleId);
                startActivity(intent);
            }
        }, "参赛规则");

        chooseLayout = (LinearLayout) findViewById(R.id.layout_choose);

        ((TextView) findViewById(R.id.bisai_title)).setText(groupTitle);

        makeSureLayout = (RelativeLayout) findViewById(R.id.layout_makesure);
        previewLayout = (MultiPlayerPreviewLayout) findViewById(R.id.previewlayout);
        // The uploading panel is declared in the layout; it starts hidden, and onActionClicked
        // refreshes its visibility.
        uploadingFragment = (UploadingFragment) getSupportFragmentManager().findFragmentById(
                R.id.uploading_fragment);
        uploadingFragment.setRootVisibility(View.GONE);
        // Cancelling from the panel asks the presenter to stop the upload.
        uploadingFragment.setImgListener(new UploadingImgFragment.CancelCallback() {

            @Override
            public void onCancel() {
                presenter.cancel();
            }
        });

        // The screen always opens on the choose step.
        setStep(0);
    }

    public void onClick_chooseImg(View view) {
        // The picker is started only from onGranted, so it never opens without storage permission.
        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(TakeCompetitionActivity.this,
                        SelectPhotoActivity.class);
                // Limited to one image, with a camera option; the reply comes back under request
                // code 3.
                intent.putExtra("maxCount", 1);
                intent.putExtra("withTakephoto", true);
                intent.putExtra("EXTRA_FROM_POST", true);
                startActivityForResult(intent, 3);
            }
        });
    }

    public void onClick_chooseVideo(View view) {
        Intent intent = new Intent(this, SelectVideoActivity.class);
        // A value of 1 makes SelectVideoActivity return the tapped video directly instead of
        // opening its preview; the result uses request code 5001.
        intent.putExtra("istochooseractivity", 1);
        startActivityForResult(intent, 5001);
    }

    public void onClick_Makesure(View view) {
        presenter.send();
    }

    /**
     * Back has three outcomes. While the uploading panel is visible, it cancels the upload and
     * stays. On step 1 it returns to step 0 and reports the key as handled. Otherwise it closes
     * the screen. Only the step-1 case returns true.
     */
    public boolean handleBack() {
        if (uploadingFragment.getRootVisibility() == View.VISIBLE) {
            presenter.cancel();
        } else if (step == 1) {
            setStep(0);
            return true;
        } else {
            finish();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through handleBack so the upload and step state decide what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers set the preview's content before moving to step 1.
     */
    public void setStep(int step) {
        this.step = step;
        if (step == 0) {
            chooseLayout.setVisibility(View.VISIBLE);
            makeSureLayout.setVisibility(View.GONE);
            // Returning to the choose step frees any video player before a new pick.
            previewLayout.releasePlayer();
        } else if (step == 1) {
            chooseLayout.setVisibility(View.GONE);
            makeSureLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause and acquiring on every resume keeps the wake lock count
        // balanced.
        wakeLock.release();
        previewLayout.togglePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player if the screen closes while on step 1.
        previewLayout.releasePlayer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo picker reports success with result code 200 rather than RESULT_OK.
        if (requestCode == 3
                && resultCode == 200) {
            try {
                List<String> result = null;
                String path = null;
                // Type take means the photo came from the camera and arrives as one serialized
                // entity; otherwise the first path of the chosen list is used, since maxCount is
                // 1.
                if (data.getType() != null
                        && "take".equals(data.getType())) {
                    LvjingImageEntity img = (LvjingImageEntity) data
                            .getSerializableExtra("loadimagepath_take");
                    path = img.origin_img_path;
                } else {
                    result = data
                            .getStringArrayListExtra("loadimagepath");
                    path = result.get(0);
                }
                previewLayout.showImage(path);
                setStep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The entity comes straight from SelectVideoActivity in direct mode, so it holds path,
        // size and duration from the media store.
        if (requestCode == 5001 && resultCode == RESULT_OK) {
            if (null != data) {
                VideoEntity entity = (VideoEntity) data.getSerializableExtra("exo_video_entity");
                previewLayout.showVideo(entity);
                setStep(1);
            }
        }
    }

    @Override
    public SnsPostEntity getPost() {
        SnsPostEntity postEntity;

        previewLayout.togglePlayback();

        List<String> imgs = new ArrayList<String>();
        if (!previewLayout.isVideoMode()) {// 如果是视频模式 ，不添加图片，转而添加视频
            imgs.add(previewLayout.getLocalResultImgData());
        }

        // Image tags are built from imgs, which is empty in video mode.
        String content = "" + SnsPostEntity.buildImgTags(imgs);
        postEntity = new SnsPostEntity(content, "", imgs);
        postEntity.voteOptions = null;
        postEntity.recordInfo = null;

        if (previewLayout.isVideoMode()) {
            postEntity.videoEntity = previewLayout.getLocalResultVideoData();
        }
        // Concatenating with an empty string turns the request fields into text; a null becomes
        // the text null.
        postEntity.params.put("groupId", groupId);
        postEntity.params.put("request_from", request_from + "");
        postEntity.params.put("request_sessionData", request_sessionData + "");
        if (isFromVote) {
            postEntity.from = SnsPostEntity.GAME_FROM_VOTE;
        } else {
            postEntity.from = SnsPostEntity.GAME_FROM_GROUP;
        }

        if (previewLayout.isVideoMode()) {
            postEntity.media = SnsPostEntity.GAME_MEDIATYPE_VIDEO;
        } else {
            postEntity.media = SnsPostEntity.GAME_MEDIATYPE_IMG;
        }

        // The uploading panel keeps this entity, and onActionClicked reads its image count from
        // it, so getPost must run before upload callbacks arrive.
        uploadingFragment.setPostEntity(postEntity);
        return postEntity;
    }

    @Override
    public void onActionWithText(int code, String message) {
        switch (code) {
            case 6:
                startActivity(new Intent(TakeCompetitionActivity.this, MyLoginActivity.class));
                break;
            case 9:
                showToast(getString(R.string.post_tip_empty));
                break;
            case 10:
                showToast(getString(R.string.post_tip_less_than_5));
                break;
            case 8:
                ToastUtils.createIconToast(this, R.drawable.detail_cha_icon,
                        getString(R.string.post_tip_no_group), 0).show();
                break;
            case 12:
                ToastUtils.showToast(this, getString(R.string.post_alert_voteoptioncount));
                break;

            default:
                break;
        }
    }

    @Override
    public void refreshPost() {
        // Shows at most one loading dialog; onActionWithPost dismisses it when the result arrives.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        }
    }

    @Override
    public void onActionWithPost(int code, String message, SnsPostEntity post, JSONObject data) {
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
        submitting = false;
        switch (code) {
            case 0:
                // Code 0 reads the new post's id from the response; if data is null or has no id,
                // the screen still closes without opening the entry.
                try {
                    ToastUtils.showToast(TakeCompetitionActivity.this, "参赛成功");
                    long postId = data.getLong("id");
                    Intent intent = new Intent(this, CompetitionPostDetialActivity.class);
                    intent.putExtra("postId", postId);
                    startActivityForResult(intent, 500);
                    finish();
                } catch (Exception e) {
                    finish();
                    e.printStackTrace();
                }
                break;
            case 17:
                //轉碼中視頻
                ToastUtils.showToast(TakeCompetitionActivity.this, "参赛成功，视频转码需要时间");
                // Code 17 opens the detail screen with only the encoding flag and no post id.
                Intent intent = new Intent(this, CompetitionPostDetialActivity.class);
                intent.putExtra("isVideoEncodeing", true);
                startActivityForResult(intent, 500);
                finish();
                break;
            // Codes 1 and 18 show the server's message as an error toast.
            case 1:
            case 18:
                ToastUtils.showErrorToast(this, message);
                break;
            case 4:
                onNetErrorPrompt();
                break;
            case 3:
                // After a cancel, the uploading panel is hidden and the chosen item stays on
                // screen.
                uploadingFragment.setRootVisibility(View.GONE);
                showToast("已取消上传");
                break;
            case 5:
                showToast(R.string.common_alert_unknownerror);
                break;

            default:
                break;
        }
    }

    @Override
    public TextEditor getTextEditor() {
        return null;
    }

    @Override
    public void onActionClicked(int action) {
        // Shows the panel and a label for the upload now starting: 0 is image, 1 audio, 2 video.
        // For images the label is formatted with 1 and the image count, so a single image fills
        // both slots of the string with 1.
        uploadingFragment.refreshVisibility();
        String msg;
        switch (action) {
            case 0:
                msg = String
                        .format(getString(R.string.post_img_curr_upload), 1, uploadingFragment.getPostEntity().imagePaths.size());
                uploadingFragment.setImage(msg);
                break;
            case 1:
                uploadingFragment.setImage(getString(R.string.post_uploading_audio));
                break;
            case 2:
                uploadingFragment.setImage(getString(R.string.post_uploading_video));
                break;
        }
    }

    @Override
    public void onActionCancelled(int action) {

    }

    @Override
    public int getPostType() {
        return 5;
    }

    @Override
    public void onActionValueChanged(int action, float progress, String msg) {
        uploadingFragment.setProgress(progress);
        uploadingFragment.setImage(msg);
    }

    @Override
    public void onActionCountChanged(int action, int code, String msg) {
        switch (action) {
            case 0:// 上传图片
                switch (code) {
                    case 15:
                        DialogUtils.showToast(msg);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case 1:// 上传语音
                switch (code) {
                    case 15:
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(TextUtils.isEmpty(msg) ? getString(R.string.record_upload_fail) : msg);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            case 2:// 上传视频
                switch (code) {
                    case 15:
                        uploadingFragment.setRootVisibility(View.GONE);
                        showToast(msg);
                        break;
                    case 16:
                        uploadingFragment.setRootVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void showGoldenEgg(GoldenEgg data) {
        // Golden egg results are only logged on this screen.
        Logger.logVerbose(TAG, "onGoldenEggResult");
    }
}
