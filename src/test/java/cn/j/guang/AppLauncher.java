/*
 * Drives the app under Robolectric from system properties: it fakes the phone, builds the named
 * activity with -Ddata and -Dextras, then for each -Dclicks entry finds the view, taps or types
 * into it, and follows what the app does. The screens deque holds one ActivityController per open
 * screen, top first. follow pushes a started screen, back pops a finished one, and goOn repeats
 * follow for screens that move on by themselves. show prints each step's texts, any new toast and
 * a screenshot path, numbered by step. waitFor, idle, tap, texts, top and screenshot are inherited
 * from AppTestBase.
 */
package cn.j.guang;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import cn.j.guang.media.DeviceCamera;
import cn.j.guang.media.DeviceKeyboard;
import cn.j.guang.media.DeviceMedia;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches an activity, clicks the given texts one after another, follows the
 * screens that the app opens, and prints and draws each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class, DeviceKeyboard.class})
public class AppLauncher extends AppTestBase {

    // For example, -Dclicks=Login,Search=cats,@agree#2 taps the view showing Login, types cats
    // into the field hinted Search, then taps the second shown view with id agree.
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "cn.j.guang.ui.activity.StartActivity");
        Intent intent = new Intent();
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        String extras = System.getProperty("extras", "");
        // Each entry is split at its first =, so a value may itself hold =. An entry with no = or
        // with an empty key is skipped.
        for (String kv : extras.split(",")) {
            int i = kv.indexOf('=');
            if (i > 0) putExtra(intent, kv.substring(0, i), kv.substring(i + 1));
        }
        Application app = RuntimeEnvironment.getApplication(); // the user allows what the app asks for
        // Every permission the manifest requests is granted up front, so the app's permission
        // checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String pkg : System.getProperty("installed", "").split(",")) { // apps that the phone has, such as com.sina.weibo
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            if (!pkg.isEmpty()) shadowOf(app.getPackageManager()).installPackage(info);
        }
        intent.setClassName(app, name);
        if (Boolean.getBoolean("wifi")) shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // else on mobile data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a card with room on it, as a phone has
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0)); // it plays any video or voice: here each lasts 8 s
        List<String> photos = new ArrayList<>(); // the gallery: the pictures of -Dphotos, where the phone's camera keeps them
        for (String path : System.getProperty("photos", "").split(",")) {
            if (path.isEmpty()) continue;
            // Each photo is copied into DCIM/Camera under its own file name, replacing any copy
            // from an earlier run. The copied paths are what DeviceMedia receives.
            File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + new File(path).getName());
            kept.getParentFile().mkdirs();
            photos.add(Files.copy(Paths.get(path), kept.toPath(), StandardCopyOption.REPLACE_EXISTING).toString());
        }
        DeviceMedia.photos(photos);
        DeviceCamera.has(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        DeviceCamera.lens = System.getProperty("camera"); // what is in front of the lens when a shot is taken
        // setup takes the activity through create, start and resume to visible, and window focus
        // is then given so code that waits for focus runs. This controller is the bottom of the
        // back stack.
        screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
        Activity a = screens.peek().get();
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class); // while it shows, it covers the screen's bottom (DeviceKeyboard)
        // The handler reads the top of screens at the moment the keyboard changes, so it lays out
        // whichever screen is current then, not the first one.
        shadowOf(keyboard).setSoftInputVisibilityHandler(shown -> screens.peek().get().getWindow().getDecorView().requestLayout()); // as it rises or goes, the screen lays out anew
        // The condition never holds, so this waits the whole -Dwait time, 1500 ms unless set, for
        // the first screen to load.
        waitFor(() -> false, Long.getLong("wait", 1500));
        show(a, step++);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            boolean typing = click.contains("="); // hint=value types the value into the field that shows the hint
            String text = typing ? click.substring(0, click.indexOf('=')) : click;
            View v = seek(a, text, typing);
            // While the text is not found, screens that move on by themselves, such as a splash,
            // are followed and searched in turn. The loop stops at a match or when no further
            // screen starts.
            for (Activity next; v == null && (next = goOn(a)) != null; v = seek(a, text, typing)) a = next;
            if (v == null) v = seek(a, text, typing); // shown meanwhile on this screen, as a result that takes its time
            System.out.println(v == null ? "-- no view shows \"" + text + "\"" : (typing ? "-- type into \"" : "-- click \"") + click + "\"");
            try {
                if (v != null && v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true)) idle(); // below the screen: scrolled into view
                if (v != null) tap(v);
                // The typed value is everything after the first =, so Search=a=b types a=b.
                if (v != null && typing) ((EditText) v).setText(click.substring(text.length() + 1));
                if (v != null && typing) ((EditText) v).setSelection(((EditText) v).length()); // the cursor stands after what was typed, as a keyboard leaves it
            } catch (AssertionError e) {
                System.out.println("-- " + e.getMessage()); // a finger can't either
            }
            waitFor(() -> false, 500);
            View focus = screen(a).findFocus(); // the keyboard rises when the tapped field has taken the focus, and goes when no field has it
            if (v != null && v == focus && v.onCheckIsTextEditor()) keyboard.showSoftInput(v, 0);
            else if (focus == null || !focus.onCheckIsTextEditor()) keyboard.hideSoftInputFromWindow(screen(a).getWindowToken(), 0);
            // Catches a screen the click started, or returns to the screen below when the click
            // finished this one.
            a = follow(a);
            show(a, step++);
        }
        Activity next;
        // After the last click, at most five more screens that start on their own are followed, so
        // a chain of timers still ends.
        for (int i = 0; i < 5 && (next = goOn(a)) != null; i++) a = next;
    }

    private int step;
    // Controllers rather than activities are kept, so follow and back can drive pause, stop,
    // restart and destroy.
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>(); // the back stack, top first
    // Holds the toast printed last, so the same toast is not printed again on later screens.
    private Toast toast;

    /** A value may carry its type: int:3, long:4011, boolean:true, double:1.5; any other is text. */
    private static void putExtra(Intent intent, String key, String value) {
        // Example: int:3 gives type int and v 3, put as an int. abc has no colon, so its type is
        // empty and the whole text abc is put; foo:bar, with an unknown type, is also put whole.
        String type = value.substring(0, Math.max(0, value.indexOf(':'))), v = value.substring(type.length() + 1);
        switch (type) {
            case "int": intent.putExtra(key, Integer.parseInt(v)); break;
            case "long": intent.putExtra(key, Long.parseLong(v)); break;
            case "boolean": intent.putExtra(key, Boolean.parseBoolean(v)); break;
            case "double": intent.putExtra(key, Double.parseDouble(v)); break;
            default: intent.putExtra(key, value);
        }
    }

    /**
     * The view that shows the text (one that a tap reaches first, where several show it), for a field the text field
     * whose hint or text it is, and for @name the view of that id (a control with no text, such as a check box), for
     * @name#n the n-th shown view of that id.
     */
    private static View find(View root, String text, boolean field) {
        List<View> found = new ArrayList<>();
        // @save#2 gives nth 2 and id @save. A text without #, or one not starting with @, gives
        // nth 0 and keeps the whole text.
        int nth = text.startsWith("@") && text.contains("#") ? Integer.parseInt(text.substring(text.indexOf('#') + 1)) : 0;
        String id = nth > 0 ? text.substring(0, text.indexOf('#')) : text;
        // An id matches by resource entry name, and a field matches an EditText by hint or text.
        // Otherwise any TextView, EditText included, matches by its text.
        collect(root, text.startsWith("@") ? v -> v.getId() > 0 && id.equals("@" + idName(v))
                : field ? v -> v instanceof EditText && (text.equals(String.valueOf(((EditText) v).getHint())) || text.contentEquals(((EditText) v).getText()))
                : v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), found);
        // nth counts from 1 in the depth-first order of collect, with no preference for what a tap
        // reaches.
        if (nth > 0) return found.size() < nth ? null : found.get(nth - 1);
        // The first match wins that is clickable, sits inside something clickable, or lies within
        // a row of an AdapterView.
        for (View v : found) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable() || p.getParent() instanceof AdapterView) return v;
            }
        }
        // Without such a match, the first view found is taken, or null when none shows the text.
        return found.isEmpty() ? null : found.get(0);
    }

    /** find, and where nothing shows the text, the screen's lists and scroll views swiped up, as a finger looks further down. */
    private static View seek(Activity a, String text, boolean field) {
        View v = find(screen(a), text, field);
        for (int swipes = 0; v == null && swipes < 20 && swipe(screen(a)); swipes++) v = find(screen(a), text, field);
        return v;
    }

    /** Scrolls each list or scroll view on screen that has more below by half its height; false when none has. */
    private static boolean swipe(View root) {
        List<View> more = new ArrayList<>();
        // Only views that can scroll down and have some part on screen are swiped.
        collect(root, v -> v.canScrollVertically(1) && v.getGlobalVisibleRect(new Rect()), more);
        for (View v : more) {
            if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight() / 2);
            else v.scrollBy(0, v.getHeight() / 2);
        }
        waitFor(() -> false, 200);
        return !more.isEmpty();
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException none) {
            return "";
        }
    }

    private static void collect(View v, Predicate<View> shows, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never collected
        // even when they are VISIBLE themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (shows.test(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), shows, out);
    }

    /** The screen that this one goes on to by itself (the splash's timer starts the next), shown; null when none. */
    private Activity goOn(Activity a) {
        // Waits up to 4 s for the app to start a screen or finish this one.
        waitFor(() -> shadowOf(a.getApplication()).peekNextStartedActivity() != null || a.isFinishing(), 4000);
        Activity next = follow(a);
        if (next == a) return null;
        show(next, step++);
        return next;
    }

    /** The screen that the app started last, created and shown, the one below when this one finished, or the same one. */
    private Activity follow(Activity a) {
        runServices(a.getApplication());
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        Intent last = null;
        // Every started intent is drained and only the last is followed. Any implicit intent that
        // nothing on the phone resolves is printed.
        while (next != null) {
            if (next.getComponent() == null && a.getPackageManager().resolveActivity(next, 0) == null) System.out.println("-- no screen on this phone takes " + next.toUri(0)); // such as the package installer
            last = next;
            next = shadowOf(a.getApplication()).getNextStartedActivity();
        }
        // When nothing started, a finished screen gives way to the one below, but the bottom
        // screen stays as it is.
        if (last == null) return a.isFinishing() && screens.size() > 1 ? back(a) : a;
        ResolveInfo taker = a.getPackageManager().resolveActivity(last, 0); // a link: the app's screen that takes it
        // An implicit intent that resolves to one of the app's screens gets that screen's class
        // name.
        if (last.getComponent() == null && taker != null) last.setClassName(a, taker.activityInfo.name);
        // An intent still without a component, such as one meant for another app, leaves the
        // current screen in place.
        if (last.getComponent() == null) return a;
        try {
            Class<? extends Activity> type = Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class);
            a.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0); // another screen: the keyboard goes
            // A screen that finished while starting the next is popped and destroyed. Otherwise it
            // is stopped and stays on the stack below.
            if (a.isFinishing()) screens.pop().pause().stop().destroy();
            else screens.peek().pause().stop();
            // The new screen is built from the started intent itself, so it sees that intent's
            // extras and data.
            screens.push(Robolectric.buildActivity(type, last).setup().windowFocusChanged(true));
            waitFor(() -> false, Long.getLong("wait", 1500));
            return screens.peek().get();
        } catch (ClassNotFoundException e) {
            return a;
        }
    }

    /**
     * The IntentServices that the app has started do their work, as on a phone (here on this thread, so that a failure
     * shows). FFmpeg masks the flags of the app's ApplicationInfo, which Robolectric shares with its package manager's
     * record (a phone's package manager keeps its own): the record keeps its flags.
     */
    private static void runServices(Application app) {
        int flags = app.getApplicationInfo().flags;
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // An intent without a component maps to Object, which is never an IntentService.
                // Such intents, and services of any other kind, are drained without running.
                Class<?> type = s.getComponent() == null ? Object.class : Class.forName(s.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) Robolectric.buildIntentService(type.asSubclass(IntentService.class), s).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // not the app's
            }
        }
        app.getApplicationInfo().flags = flags;
    }

    /** Back to the screen below the finished one, which gets its result if it asked for one. */
    private Activity back(Activity a) {
        a.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0); // another screen: the keyboard goes
        // Only paused for now: as on a phone, the finished screen stops and is destroyed after the
        // screen below has resumed.
        ActivityController<? extends Activity> done = screens.pop().pause();
        Activity below = screens.peek().get();
        try {
            shadowOf(below).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        screens.peek().restart().resume().windowFocusChanged(true);
        done.stop().destroy();
        waitFor(() -> false, Long.getLong("wait", 1500));
        return below;
    }

    /** What the user sees on top: a popup window that the screen shows, else its dialog, else the screen. */
    private static View screen(Activity a) {
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        // A popup counts only while it shows. A dismissed latest popup falls back to top.
        return popup != null && popup.isShowing() ? popup.getContentView().getRootView() : top(a);
    }

    /** The phone's download manager fetches what the app queued into the file it named and tells the app that it is done. */
    private static void finishDownloads(Application app) {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        for (long id = 0; id < shadowOf(dm).getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
            // Finished requests are skipped, so each download is fetched and announced once
            // however often show runs.
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) continue;
            // The file is fetched from its real URL, and a failed fetch is marked failed. Either
            // way the completion broadcast goes out, and idle lets receivers run.
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(r.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
        }
    }

    private void show(Activity a, int step) {
        finishDownloads(a.getApplication()); // while the user looks, what the app queued has come
        View root = screen(a);
        for (int i = 0; i < 2; i++) { // pictures that have come fade in from their first draw: let them settle
            // Bitmap.createBitmap rejects a zero width or height, so a screen not yet laid out is
            // drawn into a 1 by 1 bitmap.
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
            waitFor(() -> false, 400);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // The suffix tells what root is: nothing for the activity's own window, + dialog for the
        // latest dialog's window, and + popup otherwise.
        String title = a.getClass().getSimpleName() + (root == a.getWindow().getDecorView() ? "" : d != null && root == d.getWindow().getDecorView() ? " + dialog" : " + popup");
        System.out.println("== screen " + step + ": " + title);
        for (String t : texts(root)) System.out.println("   " + t);
        Toast t = ShadowToast.getLatestToast();
        if (t != toast) { // a toast's own view holds its text where it has one
            System.out.println("   [toast] " + (t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast()));
        }
        toast = t;
        System.out.println("   [png] " + screenshot(root, step + "-" + a.getClass().getSimpleName()).getPath());
    }
}
