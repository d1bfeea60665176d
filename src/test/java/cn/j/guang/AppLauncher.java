package cn.j.guang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches an activity, clicks the given texts one after another, follows the
 * screens that the app opens, and prints and draws each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "cn.j.guang.ui.activity.StartActivity");
        Intent intent = new Intent();
        String extras = System.getProperty("extras", "");
        for (String kv : extras.split(",")) {
            int i = kv.indexOf('=');
            if (i > 0) intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
        }
        Activity a = launch(Class.forName(name).asSubclass(Activity.class), intent);
        waitFor(() -> false, Long.getLong("wait", 1500));
        int step = 0;
        show(a, step++);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            View v = findByText(top(a), click);
            while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent(); // a finger's tap reaches the row that takes it
            System.out.println(v == null ? "-- no view shows \"" + click + "\"" : "-- click \"" + click + "\"");
            if (v != null) v.performClick();
            waitFor(() -> false, 500);
            a = follow(a);
            show(a, step++);
        }
        for (int i = 0; i < 5; i++) {
            Activity cur = a; // let the screen's timers (the splash's) start the next one
            waitFor(() -> shadowOf(cur.getApplication()).peekNextStartedActivity() != null, 4000);
            Activity next = follow(a);
            if (next == a) break;
            a = next;
            show(a, step++);
        }
    }

    /** The screen that the app started last, created and shown, or the same one. */
    private Activity follow(Activity a) {
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        Intent last = null;
        while (next != null) {
            last = next;
            next = shadowOf(a.getApplication()).getNextStartedActivity();
        }
        if (last != null && last.getComponent() == null) { // a link: the screen whose intent filter takes it
            android.content.pm.ResolveInfo r = a.getPackageManager().resolveActivity(last, 0);
            if (r != null) last.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        }
        if (last == null || last.getComponent() == null) return a;
        try {
            Class<? extends Activity> type = Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class);
            Activity b = Robolectric.buildActivity(type, last).setup().get();
            waitFor(() -> false, Long.getLong("wait", 1500));
            return b;
        } catch (ClassNotFoundException e) {
            return a;
        }
    }

    private void show(Activity a, int step) {
        View root = top(a);
        Dialog d = ShadowDialog.getLatestDialog();
        String title = a.getClass().getSimpleName() + (root != a.getWindow().getDecorView() && d != null ? " + dialog" : "");
        System.out.println("== screen " + step + ": " + title);
        for (String t : texts(root)) System.out.println("   " + t);
        System.out.println("   [png] " + screenshot(root, step + "-" + a.getClass().getSimpleName()).getPath());
    }
}
