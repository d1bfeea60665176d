/*
 * Drives the voice-recording screen. With record permission granted and no stored account, tapping
 * record leads to the bind-phone reminder. Pressing back shows an exit confirmation instead of
 * closing the screen.
 */
package cn.j.guang.media;

import android.Manifest;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.post.RecordActivity;
import cn.talrolor.hers.business.login.AccountDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a voice asks the server whether a phone is bound; without one the user is sent to bind it. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTestBase {

    @Test
    public void withoutABoundPhoneRecordingSendsToTheBindScreen() {
        // Granted up front, so the record tap is not stopped by a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AccountDao.getInstance().clearAccount(); // a visitor: the server knows no phone of theirs
        RecordActivity a = launch(RecordActivity.class, null);
        tap(a.findViewById(R.id.record_btn_lvyin));
        // The bind check goes to the server, so the started activity is polled for up to 5 s. peek
        // leaves it queued for the check below.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        assertEquals(BindMobileRemindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() {
        RecordActivity a = launch(RecordActivity.class, null);
        // Sends a down event and then an up event, as a real back press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs pending work so that the dialog is up before the top window is read.
        idle();
        assertFalse(a.isFinishing());
        assertTrue(texts(top(a)).contains("是否退出此次编辑?"));
    }
}
