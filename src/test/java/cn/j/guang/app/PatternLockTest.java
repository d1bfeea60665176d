/*
 * Tests the pattern lock. Setting a pattern needs the same drawing twice before it is stored. With
 * a pattern stored, the screen turning off and back on starts the confirm screen, which stays open
 * on a wrong drawing and closes on the right one. Patterns are drawn as real touch gestures over a
 * 3x3 grid spread evenly across the PatternView. The result is checked against what
 * LocalCacheCleaner stores.
 */
package cn.j.guang.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.widget.patternlock.PatternView;
import cn.j.guang.ui.activity.setting.patternlock.AppConfirmPatternAcitivity;
import cn.j.guang.ui.activity.setting.patternlock.AppSetPatternActivity;
import cn.j.hers.business.util.LocalCacheCleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest extends AppTestBase {
    /** Down the left column, then one step right. */
    private static final int[][] L = {{0, 0}, {1, 0}, {2, 0}, {2, 1}};
    /** Along the top row, then down the diagonal. */
    private static final int[][] Z = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}};

    /** Drags a finger over the given cells (row, column) of the grid. */
    private static void draw(PatternView v, int[][] cells) {
        // Puts each cell at its centre, ((column + 0.5) * width/3, (row + 0.5) * height/3); on a
        // 300x300 view, cell {2, 1} is at x 150, y 250. One event is sent per cell plus one: a
        // down on the first cell, moves over the rest, and an up repeated on the last cell. Each
        // event comes 1 ms after the one before, so L gives five events.
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int[] c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (c[1] + .5f) * w, (c[0] + .5f) * h, 0));
        }
        // Drains the main looper so that work posted in answer to the gesture has run before the
        // assertions read the screen.
        idle();
    }

    /**
     * Turns the row and column pairs into the PatternView.Cell values that LocalCacheCleaner's
     * save and check take.
     */
    private static List<PatternView.Cell> cells(int[][] cells) {
        List<PatternView.Cell> out = new ArrayList<>();
        for (int[] c : cells) out.add(new PatternView.Cell(c[0], c[1]));
        return out;
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.pl_message_text)).getText().toString();
    }

    @Test
    public void patternDrawnTwiceIsStored() {
        AppSetPatternActivity a = launch(AppSetPatternActivity.class, null);
        draw(a.getPatternView(), L);
        assertEquals(a.getString(R.string.pl_redraw_pattern_to_confirm), message(a));
        draw(a.getPatternView(), L);
        assertTrue(a.isFinishing());
        // The stored pattern accepts L and refuses Z, so it holds the drawn cells and does not
        // accept just any pattern.
        assertTrue(LocalCacheCleaner.checkPattern(cells(L), a));
        assertFalse(LocalCacheCleaner.checkPattern(cells(Z), a));
    }

    @Test
    public void mismatchedSecondDrawingIsRefused() {
        AppSetPatternActivity a = launch(AppSetPatternActivity.class, null);
        draw(a.getPatternView(), L);
        draw(a.getPatternView(), Z);
        assertEquals(a.getString(R.string.pl_patterns_do_not_match), message(a));
        assertFalse(a.isFinishing());
        // A refused second drawing leaves no pattern at all, not even the first drawing.
        assertFalse(LocalCacheCleaner.hasPattern(a));
    }

    @Test
    public void screenBackOnAsksForThePatternAndRefusesAWrongOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The pattern is stored directly, so this test needs no trip through the set-pattern
        // screen.
        LocalCacheCleaner.savePattern(cells(L), app);
        // registered as MainActivity registers it
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        app.registerReceiver(new ScreenBroadcastReceiver(), filter);
        // Off, then on, in that order; both are delivered by the idle below, before the started
        // activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppConfirmPatternAcitivity.class.getName(), next.getComponent().getClassName());

        // The confirm screen is launched with the very intent the receiver started, so any extras
        // the receiver put on it reach the screen.
        AppConfirmPatternAcitivity c = launch(AppConfirmPatternAcitivity.class, next);
        draw(c.getPatternView(), Z);
        assertEquals(c.getString(R.string.pl_wrong_pattern), message(c));
        assertFalse(c.isFinishing());
        draw(c.getPatternView(), L);
        assertTrue(c.isFinishing());
    }
}
