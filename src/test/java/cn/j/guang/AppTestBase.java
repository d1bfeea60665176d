/*
 * Sets up the app for every test and gives tests a finger's view of the screen. Before each test
 * the app's API and forum host fields are pointed at one StubServer, which is kept in a static
 * field and started only once. The same setup fixes the device id and the public storage folders.
 * After each test the main looper runs for 300 ms. Screens are started through launch, which
 * leaves them resumed and focused with the main looper drained. Replies from other threads are
 * awaited by alternating looper time with real sleeps. The reading and tapping helpers walk the
 * visible view tree depth first. Tapping turns a view into the click, list-item click or touch
 * that a finger would cause, and fails the test when the view could not be on screen.
 */
package cn.j.guang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the server stand-in the app is pointed at, and ways to look at a screen. */
public abstract class AppTestBase {
    /**
     * Static, so once the first setup has started the server, later tests reuse it and its base
     * URL instead of starting another.
     */
    protected static StubServer server;

    /**
     * Runs before every test and sets the hosts each time, so a host that one test changed does
     * not carry into the next. For example, networkChangeIsReportedToTheServer points forumUrl at
     * its own probe.
     */
    @Before
    public void pointAppAtServer() {
        if (server == null) server = StubServer.start();
        // as DeveloperCenterDialog switches hosts
        try {
            // The class is found by name and its fields are set as public statics (a null target).
            // A missing or non-public field ends the test as an AssertionError rather than leaving
            // the app on another host.
            Class<?> config = Class.forName("cn.talrolor.hers.business.AppConfig");
            for (String field : new String[] {"mobileApiUrl", "mobileApiUrlAlt", "forumUrl"}) {
                config.getField(field).set(null, server.baseUrl());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every test reads the same fixed, non-empty ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a41e07b3d68"); // a phone's id
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a phone: Download, DCIM... lie in its storage
    }

    /**
     * The condition never holds, so waitFor spends its full 300 ms of looper time and sleeps; its
     * false result is ignored.
     */
    @After
    public void letRepliesSettle() {
        waitFor(() -> false, 300); // replies still on their way reach this test's screens, not the next test's start
    }

    /**
     * A null intent becomes an empty one, and setClass replaces any component already on it. setup
     * runs create, start, resume and visible. The idle then runs work the screen posted before the
     * activity is returned.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true); // shown, as on a phone, its window has the focus
        idle();
        return c.get();
    }

    /** The post screen, opened as the app opens a post (MineNavigator hands its id on). */
    protected static PostDetailActivity openPost(long postId) {
        // A plain Activity serves only as the context the navigator starts from. The intent the
        // navigator records becomes the post screen's intent, with whatever extras the app's own
        // navigation put on it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MineNavigator.getInstance().openPostDetail(from, postId, "group", false);
        return launch(PostDetailActivity.class, shadowOf(from).getNextStartedActivity());
    }

    /** Runs the main looper until the condition holds (network replies come from other threads). */
    protected static boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's timers run as time passes
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return done.getAsBoolean();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock on; delayed tasks
     * stay queued.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the view tree shows, in order. */
    protected static List<String> texts(View v) {
        // Walks depth first, a parent before its children, children in index order. Buttons and
        // text fields are TextViews, so their texts count; empty texts are left out.
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An INVISIBLE or GONE view drops its whole subtree, whatever its children's own
        // visibility says.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /**
     * Returns the latest dialog's decor view while that dialog is showing, else the activity's.
     * This lets the same text lookups reach a dialog's buttons.
     */
    protected static View top(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    /**
     * Finds the first match in the same order and with the same rule for hidden subtrees as texts.
     * The whole text must be equal, not just contain it. Null means no match, which tap turns into
     * a "nothing to tap" failure.
     */
    protected static View findByText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findByText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Taps v as a finger would: the nearest clickable view that holds it and takes the touch (one with no click
     * listener that isn't a text field gets a real touch, which it may leave to the views that hold it), the row of
     * the list that holds it, or else the control that lies under it.
     * Like a finger, it can't tap what isn't shown or has no width or height on screen.
     */
    protected static void tap(View v) {
        // Drains pending work first so the layout is current before the visibility and size
        // checks.
        idle();
        onScreen(v);
        // Walks up from v and stops at the first ancestor that decides the tap. A clickable view
        // with no listener that is not focusable in touch mode gets a real touch, and the walk
        // goes on only if it refused the down. Any other clickable view gets performClick. A view
        // whose parent is an AdapterView is its row and gets performItemClick.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() && !p.hasOnClickListeners() && !p.isFocusableInTouchMode()) {
                if (touch(p, v)) return;
            } else if (p.isClickable()) {
                if (onScreen(p).isFocusableInTouchMode()) p.requestFocus(); // a text field takes the focus
                p.performClick();
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                // The row must itself be on screen; the list maps it back to its adapter position
                // and item id.
                int position = list.getPositionForView(onScreen(p));
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        touch(v.getRootView(), v); // nothing that holds it takes a tap: a finger's touch reaches the control under it
    }

    /** A finger's down and up on v's middle, handed to the view that holds it; whether that view took the down. */
    private static boolean touch(View holder, View v) {
        // Both window locations are read so that v's centre can be given in the holder's own
        // coordinates.
        int[] at = new int[2], from = new int[2];
        v.getLocationInWindow(at);
        holder.getLocationInWindow(from);
        // For example, v at (100, 300) in the window, 40x20 in size, inside a holder at (0, 200)
        // gives x = 100 + 20 = 120 and y = 100 + 10 = 110.
        float x = at[0] - from[0] + v.getWidth() / 2f, y = at[1] - from[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        boolean took = holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up is sent only after a taken down, as a view that refuses the down gets none of the
        // rest of the gesture.
        if (took) holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(); // runs the click that the up posts
        return took;
    }

    /**
     * Checks v and every ancestor up to the top. Each must be VISIBLE with a positive width and
     * height, and the top view must have a parent outside the view tree, or the tree is detached.
     * The first failure ends the test with a message naming v and, if it is an ancestor that
     * fails, that ancestor. Otherwise it returns v itself, so calls can chain.
     */
    private static View onScreen(View v) {
        if (v == null) throw new AssertionError("nothing to tap");
        for (View p = v; ; p = (View) p.getParent()) {
            String fault = p.getVisibility() != View.VISIBLE ? "is hidden" : p.getWidth() <= 0 || p.getHeight() <= 0
                    ? "is " + p.getWidth() + "x" + p.getHeight() + " px" : p.getParent() == null ? "is not on screen" : null;
            if (fault != null) throw new AssertionError("can't tap " + name(v) + ": " + (p == v ? "it " : "it sits in " + name(p) + ", which ") + fault);
            if (!(p.getParent() instanceof View)) return v;
        }
    }

    private static String name(View v) {
        String name = v.getClass().getSimpleName();
        // A view with no id, or an id with no resource entry, throws here; the catch leaves just
        // the class name.
        try { name += " " + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException noId) { }
        return v instanceof TextView ? name + " \"" + ((TextView) v).getText() + "\"" : name;
    }

    /** Draws the view into a PNG (needs the NATIVE graphics mode). */
    protected static File screenshot(View v, String name) {
        // The folder is relative to the working directory, and a file of the same name is
        // overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        // A view with no size yet is drawn onto a 1x1 bitmap instead of failing on a zero size.
        // The quality of 100 does not matter for PNG, which is lossless.
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return f;
    }
}
