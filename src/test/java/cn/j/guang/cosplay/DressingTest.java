/*
 * Tests of the dressing menu as the test server fills it, reached through the app's link. openMenu
 * sends the dressing_menu link through SchemeActivity, launches the DressingMenuActivity it
 * forwards to, taps a menu by its title and returns the intent that tap starts. Each theme test
 * launches that intent, waits for the two-column RecyclerView to have children, and forces another
 * layout. It then waits for a given adapter position before tapping it. Positions count a header
 * first, so the items start at 1. The face-change test reuses CosplayFlowTest's cancel-then-pick
 * helper.
 */
package cn.j.guang.cosplay;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.cosplay.DressingChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.DressingMenuActivity;
import cn.j.guang.ui.activity.cosplay.DressingTakePhotoActivity;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MMCosplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dressing menu from the server: a menu's items (open or locked), and the face change with a picked photo. */
@RunWith(RobolectricTestRunner.class)
public class DressingTest extends AppTestBase {

    /** Opens the dressing menu as the app's link does and taps the menu of that title; returns the intent it starts. */
    static Intent openMenu(String title) {
        // The link names only the screen, with no parameters.
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://dressing_menu")));
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(DressingMenuActivity.class.getName(), open.getComponent().getClassName());
        DressingMenuActivity menu = launch(DressingMenuActivity.class, open);
        // Asserting the wait means a title that never arrives fails here, not later as a tap on
        // null.
        assertTrue(waitFor(() -> findByText(top(menu), title) != null, 5000));
        tap(findByText(top(menu), title));
        // Null if the tap started nothing; callers read the component straight away.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuOpensAThemeWhoseOpenItemTakesAPhotoAndWhoseLockedItemAsksForAShare() {
        Intent open = openMenu("仙侠造型");
        assertEquals(DressingThemeActivity.class.getName(), open.getComponent().getClassName());
        DressingThemeActivity theme = launch(DressingThemeActivity.class, open);
        assertTrue(texts(top(theme)).contains("仙侠造型"));
        RecyclerView items = theme.findViewById(R.id.activity_home_timeline_two_columns);
        // At least three children: the header and the two items of this theme.
        assertTrue(waitFor(() -> items.getChildCount() >= 3, 5000));
        items.requestLayout(); // as the pictures arriving do: the grid's footer changed while it was laid out
        assertTrue(waitFor(() -> items.findViewHolderForAdapterPosition(2) != null, 2000)); // header, 4011, 4012
        assertTrue(texts(items).containsAll(Arrays.asList("白衣仙子", "青衫剑客")));
        // Position 1 is the first item after the header, 4011, which is open.
        tap(items.findViewHolderForAdapterPosition(1).itemView);
        Intent take = shadowOf(theme).getNextStartedActivity();
        assertEquals(DressingTakePhotoActivity.class.getName(), take.getComponent().getClassName());
        // The item's id travels as a long extra.
        assertEquals(4011L, take.getLongExtra("dressing_id", 0));

        tap(items.findViewHolderForAdapterPosition(2).itemView); // locked: the share-to-unlock dialog
        // The locked item starts no activity.
        assertNull(shadowOf(theme).getNextStartedActivity());
        // The dialog's text is searched in top(theme) rather than among the activity's own views.
        assertTrue(texts(top(theme)).contains("分享后解锁"));
    }

    @Test
    @Config(qualifiers = "xxhdpi") // a phone's dense screen
    public void aDenseScreenShowsATwoColumnPictureInItsOwnProportions() {
        DressingThemeActivity theme = launch(DressingThemeActivity.class, openMenu("仙侠造型"));
        RecyclerView items = theme.findViewById(R.id.activity_home_timeline_two_columns);
        assertTrue(waitFor(() -> items.getChildCount() >= 2, 5000));
        items.requestLayout();
        assertTrue(waitFor(() -> items.findViewHolderForAdapterPosition(1) != null, 2000));
        View image = items.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adapter_timeline_image);
        // 480 / 360 is about 1.33; the 0.2 tolerance accepts about 1.13 to 1.53, so a square view
        // (1.0) fails.
        assertEquals(480f / 360, image.getHeight() / (float) image.getWidth(), 0.2f); // the picture is 360 x 480
    }

    @Test
    public void themeOpenedByALinkOpensItsStickerItem() {
        // The link carries menuId 303, column 2 and lockType 0.
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://dressing_list/menuId=303&column=2&lockType=0")));
        DressingThemeActivity theme = launch(DressingThemeActivity.class, shadowOf(s).getNextStartedActivity()); // the link names the menu only
        RecyclerView items = theme.findViewById(R.id.activity_home_timeline_two_columns);
        assertTrue(waitFor(() -> items.getChildCount() >= 2, 5000));
        items.requestLayout();
        assertTrue(waitFor(() -> items.findViewHolderForAdapterPosition(1) != null, 2000)); // header, 4031
        tap(items.findViewHolderForAdapterPosition(1).itemView);
        // This menu's item opens MMCosplayActivity, not the take-photo screen.
        assertEquals(MMCosplayActivity.class.getName(), shadowOf(theme).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faceChangeTakesAPickedPhotoToTheAdjustStepAndACancelledPickChangesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent open = openMenu("宫廷换装");
        assertEquals(DressingChangeFaceActivity.class.getName(), open.getComponent().getClassName());
        DressingChangeFaceActivity a = launch(DressingChangeFaceActivity.class, open);
        // This screen's action bar title is checked as plain text.
        assertEquals("对准五官", ((TextView) a.findViewById(R.id.tv_actionbar_adjust)).getText().toString());
        // The choose layout must show before the helper looks up its buttons.
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_choose_all).getVisibility() == View.VISIBLE, 5000));
        CosplayFlowTest.cancelThenPickABlankPhoto(a, "face.png");
        assertTrue(waitFor(() -> a.findViewById(R.id.touchimgview).getVisibility() == View.VISIBLE, 3000)); // after the placing animation
    }
}
