package cn.j.guang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ResolveInfo;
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
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        String extras = System.getProperty("extras", "");
        for (String kv : extras.split(",")) {
            int i = kv.indexOf('=');
            if (i > 0) intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
        }
        Activity a = launch(Class.forName(name).asSubclass(Activity.class), intent);
        waitFor(() -> false, Long.getLong("wait", 1500));
        show(a, step++);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            View v = findByText(top(a), click);
            for (Activity next; v == null && (next = goOn(a)) != null; v = findByText(top(a), click)) a = next;
            System.out.println(v == null ? "-- no view shows \"" + click + "\"" : "-- click \"" + click + "\"");
            if (v != null) tap(v);
            waitFor(() -> false, 500);
            a = follow(a);
            show(a, step++);
        }
        Activity next;
        for (int i = 0; i < 5 && (next = goOn(a)) != null; i++) a = next;
    }

    private int step;

    /** The screen that this one goes on to by itself (the splash's timer starts the next), shown; null when none. */
    private Activity goOn(Activity a) {
        waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null, 4000);
        Activity next = follow(a);
        if (next == a) return null;
        show(next, step++);
        return next;
    }

    /** The screen that the app started last, created and shown, or the same one. */
    private Activity follow(Activity a) {
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        Intent last = null;
        while (next != null) {
            last = next;
            next = shadowOf(a.getApplication()).getNextStartedActivity();
        }
        if (last == null) return a;
        ResolveInfo taker = a.getPackageManager().resolveActivity(last, 0); // a link: the app's screen that takes it
        if (last.getComponent() == null && taker != null) last.setClassName(a, taker.activityInfo.name);
        if (last.getComponent() == null) return a;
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
