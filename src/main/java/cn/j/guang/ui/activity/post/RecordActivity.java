/*
 * Records a voice post in segments: each start writes a new file, and each stop merges all segment
 * files into one so that the first path always holds the whole take. A message-driven timer adds
 * one second per tick against a minimum of 3 s and a maximum that defaults to 3 minutes and can
 * come from the "voicePostTimeLimit" config, while a 40 ms task feeds microphone amplitude to the
 * visualizer. Starting needs the record-audio permission and a bind-status fetch, and it is
 * refused when no mobile number is bound. Completing sends a RecordInfo to an editor screen, and
 * an OK result from it closes this screen with OK too.
 */
package cn.j.guang.ui.activity.post;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.view.VisualizerView;
import cn.jalrevik.guang.utils.AudioPlayer;
import cn.jalrevik.guang.utils.AudioRecorder;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.talrolor.hers.business.login.ConfigManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordActivity extends BaseActivity {
    /**
     * Created in onPrepareViews, acquired in onResume and released in onPause, so onResume depends
     * on the field already being assigned.
     */
    private PowerManager.WakeLock wakeLock;

    private ImageView recordButton;
    private TextView listenButton;
    private TextView completeButton;
    private TextView timeText;
    private VisualizerView visualizerView;

    final int requestCodePost = 11;

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_record);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, though dimmed, while recording or listening.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hers");
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        showTitle(getString(R.string.record_title));
        recordButton = (ImageView) findViewById(R.id.record_btn_lvyin);
        listenButton = (TextView) findViewById(R.id.record_btn_shiting);
        completeButton = (TextView) findViewById(R.id.record_btn_wancheng);
        timeText = (TextView) findViewById(R.id.record_tv_timber);
        visualizerView = (VisualizerView) findViewById(R.id.record_tv_boxingtu);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.requestPermission(RecordActivity.this, Manifest.permission.RECORD_AUDIO,
                        new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // When idle, the start goes through fetchBindStatus; when
                                // recording, a press stops it even below minDuration, e.g. at 2000
                                // ms the toast shows, the recording stops, and listen and complete
                                // stay disabled.
                                if (!isRecording) {
                                    // 申请录音权限需要查看是否已经绑定过手机号
                                    fetchBindStatus();
                                } else {
                                    if (elapsedMillis < minDuration) {
                                        ToastUtils.showToast(RecordActivity.this,
                                                getString(R.string.record_max_time));
                                    }
                                    stopRecording();
                                }
                            }
                        });
            }
        });

        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlayback();
                } else {
                    startPlayback();
                }

            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRecording();
            }
        });

        // Both stay disabled until a stop happens with at least minDuration elapsed.
        setButtonEnabled(listenButton, false);
        setButtonEnabled(completeButton, false);
    }

    /**
     * Chooses whether the listen button starts or stops playback.
     */
    boolean isPlaying = false;

    public void startPlayback() {
        // Plays only the first path, which after stopRecording's merge holds every segment joined
        // together.
        if (ListUtils.isEmpty(recordedPaths)) {
            return;
        }
        // Recording and completing are blocked while listening; stopPlayback re-enables them.
        setButtonEnabled(recordButton, false);
        setButtonEnabled(completeButton, false);
        AudioPlayer.getInstance().play(recordedPaths.get(0), playbackCallback);
        Drawable top = getResources().getDrawable(R.drawable.ltj_luzhiyinpin_shiting_stop);
        listenButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        isPlaying = true;
    }

    public void stopPlayback() {
        // Once the total reaches maxDuration, the record button stays disabled through
        // onRecordTimeout; its stopRecording call returns at once because nothing is recording.
        if (elapsedMillis < maxDuration) {
            setButtonEnabled(recordButton, true);
        } else { // 如果已经超过最大录音时间
            onRecordTimeout();
        }
        setButtonEnabled(completeButton, true);
        AudioPlayer.getInstance().stop();
        Drawable top = getResources().getDrawable(R.drawable.ltj_luzhiyinpin_broadcast);
        listenButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        isPlaying = false;
    }

    /**
     * Disabled buttons are drawn at half opacity as well as ignoring input.
     */
    public void setButtonEnabled(View button, boolean enabled) {
        if (enabled) {
            button.setAlpha(1f);
        } else {
            button.setAlpha(0.5f);
        }
        button.setEnabled(enabled);
    }

    public void startRecording() {
        // Reads the flag that fetchBindStatus stores; if it is false or missing, the remind screen
        // opens and nothing is recorded.
        if (!PrefUtils.getPref("my_has_bind_mobile", false)) {
            startActivity(new Intent(getContext(), BindMobileRemindActivity.class));
            return;
        }
        if (isRecording) {
            return;
        }
        setButtonEnabled(listenButton, false);
        setButtonEnabled(completeButton, false);
        recordButton.setImageResource(R.drawable.ltj_luzhiyinpin_zhengzai);

        // Each segment gets a fresh file, so the list grows by one per start until stopRecording
        // merges it.
        String path = ImageUtils.generateFilePath("", "hers/audio", true, 2);
        recordedPaths.add(path);
        AudioRecorder.getInstance().startRecording(path);

        // The first tick arrives one tickInterval later, while amplitude polling starts at once.
        timerHandler.sendEmptyMessageDelayed(0, tickInterval);
        handler.post(amplitudeTask);
        isRecording = true;

    }

    /**
     * 录制到时 暂停录制
     */
    public void onRecordTimeout() {
        // Disabling the button after stopping prevents a new segment from pushing the total past
        // maxDuration.
        stopRecording();
        setButtonEnabled(recordButton, false);
    }

    public void stopRecording() {
        if (!isRecording) return;
        // Message 1 is not a tick, but handleMessage removes pending ticks first, which stops the
        // timer; elapsedMillis keeps its value, so the next segment keeps counting from the
        // current total.
        timerHandler.sendEmptyMessage(1);
        if (elapsedMillis >= minDuration) {
            setButtonEnabled(listenButton, true);
            setButtonEnabled(completeButton, true);
        }
        recordButton.setImageResource(R.drawable.ltj_luzhiyinpin_stop);
        AudioRecorder.getInstance().stopRecording();
        // Merging works in place on the field list, so the first path becomes the joined file; the
        // returned list is not used here.
        mergeRecordings(recordedPaths);
        handler.removeCallbacks(amplitudeTask);
        isRecording = false;
    }

    /**
     * 录制结束 并跳转到编辑页面
     */
    private void finishRecording() {
        // Both checks use totals over all segments: elapsedMillis counts every segment, and the
        // first path is the merged file, which must be non-empty.
        if (elapsedMillis < minDuration) {
            ToastUtils.showToast(this, "录音时间不能小于3秒");
            return;
        }
        if (ListUtils.isEmpty(recordedPaths) || FileUtils.getFileLength(new File(recordedPaths.get(0))) <= 0) {
            ToastUtils.showToast(this, "音频录制异常,请确认已打开录音权限");
            return;
        }
        AudioPlayer.getInstance().stop();
        isRecording = false;
        RecordInfo info = new RecordInfo();
        info.localPath = recordedPaths.get(0);
        info.length = elapsedMillis;
        // The incoming intent is reused, so its extras reach the editor along with the "bean"
        // RecordInfo.
        Intent intent = getIntent();
        // The post type decides whether PostEditActivity or CirclePostActivity edits the
        // recording.
        if (PostSendPresenter.isSeniorPostType()) {
            intent.setClass(this, PostEditActivity.class);
        } else {
            intent.setClass(this, CirclePostActivity.class);
        }
        intent.putExtra("bean", info);
        // Request code 3009 is matched in onActivityResult.
        startActivityForResult(intent, 3009);
    }

    /**
     * A static Handler shared by every instance; stopRecording removes amplitudeTask from it.
     */
    private static Handler handler = new Handler();
    Runnable amplitudeTask = new Runnable() {

        @Override
        public void run() {
            // Returning before the repost ends the polling loop if no recorder exists yet.
            if (AudioRecorder.getInstance().getRecorder() == null) return;
            int maxAmplitude = AudioRecorder.getInstance().getRecorder().getMaxAmplitude();
            // Zero readings are skipped but polling goes on.
            if (maxAmplitude != 0) {
                // The decibel value is only logged, and the visualizer gets the raw amplitude:
                // 7000 / 700.0 = 10 gives 20 dB.
                double ratio = maxAmplitude / 700.0;// 一定要浮点数，否则结果为0
                double db = 20 * Math.log10(ratio); // 分贝
                Logger.logVerbose("add maxamp", maxAmplitude + "  " + (int) db);
                visualizerView.addSample(maxAmplitude);
                visualizerView.invalidate();
                // After every fourth non-zero sample, an extra 0 sample is added to the
                // visualizer.
                tickCount++;
                if (tickCount == 4) {
                    visualizerView.addSample(0);
                    visualizerView.invalidate();
                    tickCount = 0;
                }
            }
            // Reposting every 40 ms gives 25 samples per second.
            handler.postDelayed(amplitudeTask, 40);// 25fps
        }
    };
    private int tickInterval = 1000;

    /**
     * Message 0 is a one-second tick. Every message first clears pending ticks, so at most one
     * tick is ever queued and message 1 stops the count.
     */
    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (timerHandler.hasMessages(0)) {
                timerHandler.removeMessages(0);
            }
            if (msg.what == 0) {
                // For example 179000 + 1000 = 180000 reaches the default maximum, so
                // onRecordTimeout runs instead of scheduling the next tick.
                elapsedMillis += tickInterval;
                timeText.setText(StringFormatUtils.formatDurationMinSec(elapsedMillis));
                if (elapsedMillis >= maxDuration) {
                    onRecordTimeout();
                } else {
                    timerHandler.sendEmptyMessageDelayed(0, tickInterval);
                }
            }
            return true;
        }
    });
    private long elapsedMillis = 0;
    private boolean isRecording = false;
    /**
     * Defaults to 180000 ms; onPrepareProperties may replace it from config.
     */
    private int maxDuration = 3 * 60 * 1000;
    private int minDuration = 3 * 1000;
    /**
     * Segment file paths; after a merge this holds the one merged path, or nothing if an empty
     * segment was met.
     */
    private List<String> recordedPaths = new ArrayList<String>();
    /**
     * When playback ends on its own, stopPlayback restores the buttons and icon just as a manual
     * stop does.
     */
    AudioPlayer.PlayCompleteListener playbackCallback = new AudioPlayer.PlayCompleteListener() {
        @Override
        public void onComplete() {
            stopPlayback();
        }
    };

    private void fetchBindStatus() {
        // The bind state is refreshed before every start. On success the stored flags are updated
        // and then startRecording runs, on error startRecording uses whatever flag is already
        // stored, and a null response starts nothing.
        HttpClient.getJsonObject(MenuPluginListEntity.buildMyMenuUrl(), new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                handleBindStatus((JsonObject) response);
            }

            public void handleBindStatus(JsonObject response) {
                if (response != null) {
                    MenuPluginListEntity entity = new Gson().fromJson(response, MenuPluginListEntity.class);
                    if (entity != null && entity.bindMobile != null) {
                        // startRecording reads "my_has_bind_mobile", so this write decides whether
                        // recording may begin.
                        PrefUtils.putPref("my_has_bind_mobile", entity.bindMobile.getHasBind());
                        PrefUtils.putPref("my_bind_mobile", entity.bindMobile.getMobileNumber());
                        PrefUtils.putPref("my_kefu_schema", entity.bindMobile.getSchema());
                    }
                    startRecording();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                startRecording();
            }
        }, getContext());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor launched with 3009 counts, and its OK result is passed on to this
        // screen's caller.
        if (requestCode == 3009 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    // 临时合并 本地录音
    public List<String> mergeRecordings(List<String> recordedPaths) {
        FileInputStream in = null;
        FileOutputStream out = null;
        // Zero-length files are dropped first: [a (0 bytes), b] becomes [b], and with fewer than
        // two left the list is returned unmerged.
        if (recordedPaths == null) return new ArrayList<String>();
        Iterator<String> iterator = recordedPaths.iterator();
        while (iterator.hasNext()) {
            if (FileUtils.getFileLength(new File(iterator.next())) == 0) {
                iterator.remove();
            }
        }
        boolean isRemove = false;
        if (recordedPaths.size() < 2) {
            // 少于2条录音 不需要合并
            return recordedPaths;
        }
        // The merged output goes to a new file; the segment files are deleted after copying.
        String finalPath = ImageUtils.generateFilePath("", "hers/audio", true, 2);
        try {
            out = new FileOutputStream(finalPath);
            for (int i = 0; i < recordedPaths.size(); i++) {
                String path = recordedPaths.get(i);
                File file = new File(path);
                in = new FileInputStream(file);
                // The buffer is sized by available(), so one read takes in the whole file. The
                // first file is copied whole, and later files lose their first 518 bytes, e.g.
                // 10518 bytes adds 10000.
                byte[] buffer = new byte[in.available()];
                int length = buffer.length;
                if (length > 0) {
                    // This branch runs only when a segment reads as empty: the loop stops, the
                    // originals are still deleted, and the list ends up empty.
                    if (i == 0)
                        while (in.read(buffer) != -1) {
                            out.write(buffer, 0, length);
                        }
                    else// 后续录音跳过前518字节 仅追加音频数据
                        while (in.read(buffer) != -1 && length >= 518) {
                            out.write(buffer, 518, length - 518);
                        }
                } else {
                    // 读到空录音时放弃合并 结果列表置空
                    isRemove = true;
                    break;
                }
            }
            // The segment files are deleted and the list now holds only the merged path, keeping
            // the single-first-path rule for playback and finishRecording.
            for (String path : recordedPaths) {
                FileUtils.delete(new File(path));
            }
            recordedPaths.clear();
            recordedPaths.add(finalPath);
            if (isRemove) recordedPaths.clear();
            return recordedPaths;
        } catch (IOException e) {
            // On an I/O error the list is returned unchanged after a toast, so the first path is
            // then only the first segment.
            ToastUtils.showToast(this, "录音合并error");
            e.printStackTrace();
            return recordedPaths;
        } finally {
            try {
                if (in != null) {
                    out.flush();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // The config value is in seconds: -1 gives 12 hours; a positive value is multiplied by
        // 1000 and capped at 43200000 ms; values not above minDuration, e.g. 3 giving 3000, keep
        // the default; non-numeric text leaves time at 0, so nothing changes.
        SimpleConfig config = ConfigManager.getInstance().get("voicePostTimeLimit");
        if (config != null && !TextUtils.isEmpty(config.value)) {
            int time = 0;
            try {
                time = Integer.valueOf(config.value);
            } catch (NumberFormatException ex) {
            }
            // voicePostTimeLimit=-1 表示录音不受限制 取12小时为最大值
            if (time == -1) {
                maxDuration = 3600 * 12 * 1000;
                return;
            }
            if (time > 0) {
                time = time * 1000;
                if (time > 3600 * 12 * 1000) {
                    // 最大不超过12小时
                    maxDuration = 3600 * 12 * 1000;
                } else if (time > minDuration) {
                    maxDuration = time;
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops both recording and playback and releases the shared player;
        // stopPlayback runs even when nothing is playing.
        stopRecording();
        stopPlayback();
        AudioPlayer.getInstance().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key asks for confirmation instead of finishing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("是否退出此次编辑?");
        // Only "退出" finishes the activity; "取消" just dismisses the dialog.
        dialog.setButton2("退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Counts non-zero amplitude samples so that amplitudeTask can add a 0 after every fourth one.
     */
    private int tickCount = 0;
}
