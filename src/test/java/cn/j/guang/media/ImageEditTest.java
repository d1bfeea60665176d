/*
 * Covers the picture editor, the filter-only screen and the preview pager. Shared helpers write
 * solid blue JPEGs to the external cache and build the edit intent, which carries a one-entry
 * LvjingImageEntity list at position 0. The editor test applies the second option of the beauty
 * tab and then of the watermark tab through pick, then checks result code 200 and that both output
 * files exist. The filter test checks that the list comes back with one entry and that a launch
 * with no intent finishes at once. The preview test counts pager pages that have a controller set,
 * showing that pictures load only as they are paged to.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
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
import cn.j.guang.ui.activity.ImageEditActivity;
import cn.j.guang.ui.activity.ImagePreviewActivity;
import cn.j.guang.ui.activity.LvJingActivity;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.j.hers.business.model.post.LvjingImageEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's picture is edited (one-tap beauty, then a watermark) and the edited list is handed back. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest extends AppTestBase {

    /**
     * Uses a default size of 600×400 for callers that only need some picture.
     */
    static String picture(String name) throws Exception {
        return picture(name, 600, 400);
    }

    /**
     * Public so other tests can make pictures of a chosen size. Returns the path of the written
     * JPEG and overwrites any file of the same name.
     */
    public static String picture(String name, int width, int height) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f.getPath();
    }

    static Intent editing(String path, boolean filterOnly) {
        ArrayList<LvjingImageEntity> list = new ArrayList<>();
        list.add(new LvjingImageEntity(path, ""));
        // pos 0 points at the only entry in the list. lvjingOnly is true only for the
        // filter-screen test.
        return new Intent().putExtra("pos", 0).putExtra("lvjingOnly", filterOnly).putExtra("lvjingimgentitylist", list);
    }

    /**
     * Public so other edit tests can reuse it. tab is the view id of a tab, and option is an
     * adapter position within that tab's list.
     */
    public static void pick(ImageEditActivity a, int tab, int option) {
        tap(a.findViewById(tab));
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Nothing lays the list out in a test, so each poll measures it and lays it out at
        // 1080×300. The wait ends once a child exists past position option. This wait is not
        // asserted, so a missing row fails at the tap below, on a null holder.
        waitFor(() -> { list.measure(0, 0); list.layout(0, 0, 1080, 300); return list.getChildCount() > option; }, 3000);
        tap(list.findViewHolderForAdapterPosition(option).itemView);
        View busy = a.findViewById(R.id.probar);
        // Confirm is tapped only after the progress bar is hidden.
        waitFor(() -> !busy.isShown(), 5000);
        tap(a.findViewById(R.id.img_deal_iv_confirm));
        View bottom = a.findViewById(R.id.img_deal_layout_bottom_btn);
        // The bottom bar showing again with no spinner marks the edit as committed. This wait is
        // asserted, so a stuck edit fails the calling test here.
        assertTrue(waitFor(() -> bottom.getVisibility() == View.VISIBLE && !busy.isShown(), 5000));
    }

    @Test
    public void beautyAndWatermarkAreWrittenAndHandedBack() throws Exception {
        ImageEditActivity a = launch(ImageEditActivity.class, editing(picture("edit.jpg"), false));
        // imageLoaded is read straight from the activity, and the tabs are used only after it
        // turns true.
        assertTrue(waitFor(() -> a.imageLoaded, 5000));

        pick(a, R.id.img_deal_tv_meiyan, 1);
        pick(a, R.id.img_deal_tv_shuiyin, 1);
        tap(a.findViewById(R.id.right_done_tv));

        // 200 is the result code this screen sets; it is not RESULT_OK, which is -1.
        assertEquals(200, shadowOf(a).getResultCode());
        LvjingImageEntity e = ((ArrayList<LvjingImageEntity>) shadowOf(a).getResultIntent().getSerializableExtra("lvjingimgentitylist")).get(0);
        assertTrue(new File(e.meiyan_img_path).isFile());
        assertTrue(e.hasShuiyin && new File(e.shuiyin_img_path).isFile()); // its mark on the picture: PostEditTest
    }

    @Test
    public void theFilterScreenHandsBackTheListAndNeedsOne() throws Exception {
        LvJingActivity a = launch(LvJingActivity.class, editing(picture("filter.jpg"), true));
        tap(a.findViewById(R.id.btn_conform));
        assertTrue(waitFor(a::isFinishing, 5000));
        assertEquals(200, shadowOf(a).getResultCode());
        assertEquals(1, ((ArrayList<?>) shadowOf(a).getResultIntent().getSerializableExtra("lvjingimgentitylist")).size());

        // A null intent carries no list, and the screen must finish at once.
        assertTrue(launch(LvJingActivity.class, null).isFinishing());
    }

    @Test
    public void previewPagesThroughThePicturesLoadingEachWhenShown() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("p1.jpg"));
        paths.add(picture("p2.jpg"));
        ImagePreviewActivity a = launch(ImagePreviewActivity.class, new Intent().putStringArrayListExtra("photoPath", paths).putExtra("curPos", 1));
        ViewPager pager = a.findViewById(R.id.photoviewpager);
        // curPos 1 opens on the second picture, and at first only one page has a controller. After
        // paging back to 0 and idling, both pages have one.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, loaded(pager));
        pager.setCurrentItem(0);
        idle();
        assertEquals(2, loaded(pager));
    }

    /**
     * Counts child views, not adapter items, so it reflects only the pages the pager has created.
     * Every child is cast to LargeDraweeView.
     */
    private static int loaded(ViewGroup pager) {
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((LargeDraweeView) pager.getChildAt(i)).getController() != null) n++;
        }
        return n;
    }
}
