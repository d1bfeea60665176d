/*
 * Tests and shared helpers for the cosplay section as the app's link scheme opens it. cosSection
 * sends a link to SchemeActivity, checks that it forwards to CosMainActivity with the asked tab
 * index, and launches that intent. fromCosTab builds on it to find and tap a menu on the hot tab.
 * cancelThenPickABlankPhoto drives a pick result on any screen that has the shared choose views.
 * DressingTest, FaceResultTest and MMTest call these helpers, so a change to their assertions or
 * to the extras they read reaches those tests too.
 */
package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.cosplay.CosMainActivity;
import cn.j.guang.ui.activity.cosplay.CosThemeListActivity;
import cn.j.guang.ui.activity.cosplay.DressingTakePhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cosplay section as the app's link opens it: its hot tab's menus, the categories and their themes, a dressing item with a picked photo. */
@RunWith(RobolectricTestRunner.class)
public class CosplayFlowTest extends AppTestBase {

    /** Cancels a pick from the device's images, which leaves the choice shown, then hands back a blank photo; it goes to the adjust step. */
    static void cancelThenPickABlankPhoto(Activity a, String name) throws Exception {
        // Looked up before the pick so its visibility can be checked again after the cancelled
        // result.
        View choose = a.findViewById(R.id.layout_choose_all);
        waitFor(() -> a.findViewById(R.id.btn_choose_ablumb).isShown(), 3000); // the bar shows once the entry animation ends
        tap(a.findViewById(R.id.btn_choose_ablumb));
        // The one pick intent answers both results below; receiveResult pairs a result with the
        // intent that was started.
        Intent pick = shadowOf(a).getNextStartedActivity();
        // A cancelled result with no data, as when the user backs out of the picker.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, choose.getVisibility());

        // Callers pass different names ("me.png", "face.png"), so each test writes its own file in
        // the cache dir.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(png)) {
            // A new ARGB_8888 bitmap is all transparent pixels, so the saved picture holds no
            // face.
            Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(png.getAbsolutePath());
        // Result code 200 with a "loadimagepath" list of absolute paths; a single path is passed.
        shadowOf(a).receiveResult(pick, 200, new Intent().putStringArrayListExtra("loadimagepath", paths));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_all_adjust).getVisibility());
    }

    /** The cos section (the main screen's cos tab) as the app's link opens it, at a tab: 0 recommended, 1 hot (all menus), 2 categories. */
    static CosMainActivity cosSection(int tab) {
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://dressing_sub_tab/subTab=" + tab)));
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(CosMainActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 keeps a missing extra from passing as tab 0.
        assertEquals(tab, open.getIntExtra("KEY_TAB_INDEX", -1));
        // SchemeActivity only forwards; the section runs only once it is launched from the
        // forwarded intent.
        return launch(CosMainActivity.class, open);
    }

    /** Taps the menu of that title on the cos section's hot tab; returns the intent it starts. */
    static Intent fromCosTab(String title) {
        CosMainActivity main = cosSection(1);
        ViewPager pager = main.findViewById(R.id.vp_cos_fragment);
        // Index 1 is the hot tab, the tab opened above; the grid is reached through that
        // fragment's view.
        GridView grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.lv_grid);
        // A one-element array lets the lambda hand back the view it found, since a lambda can
        // capture only effectively final locals.
        View[] menu = new View[1];
        assertTrue(title, waitFor(() -> {
            // Each miss scrolls down by half the grid's height before the next poll, so menus
            // below the first screen come into view.
            if ((menu[0] = findByText(grid, title)) == null) grid.scrollListBy(grid.getHeight() / 2); // as a finger swipes up
            return menu[0] != null;
        }, 5000));
        tap(menu[0]);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void categoryOpensItsThemes() {
        CosMainActivity main = cosSection(2);
        assertTrue(waitFor(() -> findByText(top(main), "古风") != null, 5000));
        tap(findByText(top(main), "古风"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CosThemeListActivity.class.getName(), open.getComponent().getClassName());

        CosThemeListActivity themes = launch(CosThemeListActivity.class, open);
        assertTrue(waitFor(() -> findByText(top(themes), "仙侠造型") != null, 5000));
        // The category's name appears as the list's title, not as one of its themes.
        assertTrue(texts(top(themes)).contains("古风")); // the title
        assertNotNull(findByText(top(themes), "宫廷换装"));
        assertFalse(texts(top(themes)).contains("校园角色")); // another category's theme
    }

    @Test
    public void photoPickedForADressingItemIsPlacedWithoutAFaceAndACancelledPickChangesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent in = new Intent();
        // The id goes in as a long (4011L); DressingTest reads the same extra back with
        // getLongExtra.
        in.putExtra("dressing_id", 4011L);
        DressingTakePhotoActivity a = launch(DressingTakePhotoActivity.class, in);
        assertTrue(waitFor(() -> a.findViewById(R.id.surfaceview).getVisibility() == View.GONE, 5000)); // the frame is shown: the choice of a photo
        cancelThenPickABlankPhoto(a, "me.png"); // no face in it: the photo is still placed on the frame for adjusting
        // The wait's result is asserted, so a photo that is never placed fails the test instead of
        // passing quietly.
        assertTrue(waitFor(() -> a.findViewById(R.id.touchimgview).getVisibility() == View.VISIBLE, 5000)); // after the placing animation
    }
}
