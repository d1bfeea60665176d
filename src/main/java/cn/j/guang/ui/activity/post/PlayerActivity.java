/*
 * Plays one video passed in through the intent, using the URL, width and height of the first entry
 * in the entity's video list. Those dimensions choose a landscape or portrait orientation before
 * the main player view is set up. The main view owns the background player; a button reveals a
 * second, thumbnail-only view and attaches the same player to it. Playback pauses in onPause and
 * the player is released in onDestroy, and tapping the full-screen control closes the screen.
 */
package cn.j.guang.ui.activity.post;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.mediaplayer.BackgroudMediaPlayerView;
import cn.j.guang.ui.view.mediaplayer.MediaPlayerCallback;
import cn.j.hers.business.model.BaseMediaEntity;

public class PlayerActivity extends BaseActivity implements View.OnClickListener {
    private String videoPath;
    private int videoWidth;
    private int videoHeight;

    private BaseMediaEntity mediaEntity;

    /**
     * mediaPlayerView creates and owns the player; secondPlayerView starts hidden and only gets
     * that player when the button is clicked.
     */
    private BackgroudMediaPlayerView mediaPlayerView, secondPlayerView;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }


    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_video_player);
    }

    @Override
    protected void onPrepareViews() {
        mediaPlayerView = (BackgroudMediaPlayerView) findViewById(R.id.mv_mediaplayer);
        secondPlayerView = (BackgroudMediaPlayerView) findViewById(R.id.mv_mediaplayer2);
        actionButton = (Button) findViewById(R.id.btn);
        actionButton.setOnClickListener(this);
        // Only a strictly wider video goes landscape: 1280x720 picks landscape, while 720x1280 or
        // a square 720x720 picks portrait.
        if (videoWidth > videoHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mediaPlayerView.setPath(videoPath);
        mediaPlayerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_NORMAL);
        secondPlayerView.setUiType(BackgroudMediaPlayerView.UI_TYPE_THUMB_ONLY);
        secondPlayerView.setVisibility(View.GONE);
        // The full-screen control finishes the activity rather than toggling full screen.
        mediaPlayerView.setFullScreenOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.this.finish();
            }
        });
        // The cast to MediaPlayerCallback picks which overload is called, and no callback is
        // passed.
        mediaPlayerView.initBackgroundMediaPlayer((MediaPlayerCallback) null);

    }

    /**
     * 刚开始进入时，读取参数
     */
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Expects a serialized BaseMediaEntity under "bean" with at least one video; only index 0
        // is used, and a missing extra or an empty list throws here.
        mediaEntity = (BaseMediaEntity) intent.getSerializableExtra("bean");
        videoPath = mediaEntity.videos.get(0).url;
        videoWidth = mediaEntity.videos.get(0).width;
        videoHeight = mediaEntity.videos.get(0).height;
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses here; the player is released in onDestroy.
        mediaPlayerView.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayerView.release();
    }
    @Override
    public void onClick(View v) {
        // The second view is shown and given the main view's player, so both views work on one
        // player instance; each further click attaches it again.
        secondPlayerView.setVisibility(View.VISIBLE);
        secondPlayerView.attachMediaPlayer(mediaPlayerView.getBackgroundMediaPlayer(), null, null);
    }

}
