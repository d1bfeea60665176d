/*
 * Walks the voice recording screen through two takes. Each tap on the record button starts or
 * stops AudioRecorder. In between, the test writes bytes into the recorder's output file and
 * advances the main looper by 2.5 seconds. The done button then either refuses with a toast or
 * starts the next screen with a RecordInfo. The refused first take is not discarded: the final
 * file holds both pieces.
 */
package cn.j.guang.media;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import cn.j.guang.R;
import cn.j.guang.group.GroupTestSupport;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.RecordActivity;
import cn.j.hers.business.model.RecordInfo;
import cn.jalrevik.guang.utils.AudioRecorder;
import cn.talrolor.hers.business.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With a bound phone, a voice is recorded and handed on to the voice post; one under three seconds is refused. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest extends GroupTestSupport {

    @Test
    public void aVoiceIsRecordedAndHandedToThePost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn(103, "林林");
        PrefUtils.put("my_has_bind_mobile", true); // as a bind leaves it
        AppConfig.forumUrl = "http://127.0.0.1:9"; // the bind check finds no server: the stored flag decides
        RecordActivity a = launch(RecordActivity.class, new Intent().putExtra("exs_group_id", "3").putExtra("exi_group_type", 3));

        tap(a.findViewById(R.id.record_btn_lvyin));
        // getRecorder can still be null right after the tap, so the test waits for it before
        // asking its shadow for the output path.
        assertTrue(waitFor(() -> AudioRecorder.getInstance().getRecorder() != null, 5000));
        // what the microphone captures lands in the recorder's file (the shadow records nothing itself)
        String path = shadowOf(AudioRecorder.getInstance().getRecorder()).getOutputPath();
        // These 16 bytes, a 6-character header line plus 10 digits, form the first piece that the
        // final size check counts.
        Files.write(Paths.get(path), "#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII));
        // Advancing by 2.5 seconds keeps this take below the three-second minimum, so done is
        // refused below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        tap(a.findViewById(R.id.record_btn_lvyin));
        tap(a.findViewById(R.id.record_btn_wancheng));
        assertEquals("录音时间不能小于3秒", ShadowToast.getTextOfLatestToast());
        // No screen starts on refusal, yet this take stays in the recording that the second take
        // continues.
        assertNull(shadowOf(a).getNextStartedActivity());

        tap(a.findViewById(R.id.record_btn_lvyin));
        assertTrue(waitFor(() -> AudioRecorder.getInstance().getRecorder() != null, 5000));
        // The second take's file gets 600 bytes, the other term in the final size check.
        Files.write(Paths.get(shadowOf(AudioRecorder.getInstance().getRecorder()).getOutputPath()), new byte[600]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        tap(a.findViewById(R.id.record_btn_lvyin));
        tap(a.findViewById(R.id.record_btn_wancheng));

        RecordInfo info = (RecordInfo) shadowOf(a).getNextStartedActivity().getSerializableExtra("bean");
        assertEquals(4000, info.length);
        assertEquals(16 + 600 - 518, Files.size(Paths.get(info.localPath))); // the pieces joined, the later one without its header
    }
}
