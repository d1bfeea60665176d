/*
 * Tests for the M camera, the M dressing screen and the camera's result screen. photo writes a
 * blank JPEG of a given size into the cache dir. item builds the MenuDetailEntity (menu 301, item
 * 4013) used by screens that are launched directly with a "bean" extra. The camera test reaches
 * MMCameraActivity through DressingTest.openMenu and waits for the sticker package at the path
 * ArDownloader gives. The theme test reaches MMCosplayActivity through CosplayFlowTest.fromCosTab
 * and follows a picked photo to MMPhotoActivity. It then launches a second screen whose URL is not
 * a package. The last test drives ARResultActivity from a full intent and from one without a media
 * URL.
 */
package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.ARResultActivity;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MMCameraActivity;
import cn.j.guang.ui.activity.cosplay.MMCosplayActivity;
import cn.j.guang.ui.activity.cosplay.MMPhotoActivity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.util.ArDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The M camera (stickers from the server), the M dressing from its theme (a sticker package, a picked or cancelled photo through the effect) and the camera's result screen. */
@RunWith(RobolectricTestRunner.class)
public class MMTest extends AppTestBase {

    /**
     * The bitmap is blank, so the JPEG holds a plain picture with no face; width and height set
     * the size that the next screen is told.
     */
    private static File photo(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    private static MenuDetailEntity item() {
        // Only menuId and itemId are set, directly on the fields.
        MenuDetailEntity bean = new MenuDetailEntity();
        bean.menuId = "301";
        bean.itemId = "4013";
        return bean;
    }

    @Test
    public void cameraShowsTheItemsStickersAndFetchesTheFirstPackage() {
        // Both camera and microphone permissions are granted before the camera screen launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        Intent open = DressingTest.openMenu("萌萌相机");
        assertEquals(MMCameraActivity.class.getName(), open.getComponent().getClassName());
        MMCameraActivity cam = launch(MMCameraActivity.class, open);
        // ArDownloader maps the package URL to its local file; the test only waits for that file
        // to exist.
        File pkg = ArDownloader.getDownloadFile(server.baseUrl() + "/pic/pt901.zip", "", true);
        assertTrue(waitFor(pkg::exists, 5000)); // the bound sticker is fetched at once
        tap(cam.findViewById(R.id.iv_tiezhi));
        // The sticker button opens a dialog; the latest dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, cam.findViewById(R.id.iv_record).getVisibility()); // the panel covers the controls
    }

    @Test
    public void themeItemsStickerPackageLoadsAndAPickedPhotoWithoutAFaceIsToldSo() throws Exception {
        // This theme is reached through the hot tab's menu, not the dressing menu.
        Intent open = CosplayFlowTest.fromCosTab("校园角色");
        assertEquals(DressingThemeActivity.class.getName(), open.getComponent().getClassName());
        DressingThemeActivity theme = launch(DressingThemeActivity.class, open);
        RecyclerView items = theme.findViewById(R.id.activity_home_timeline_two_columns);
        assertTrue(waitFor(() -> items.getChildCount() >= 2, 5000));
        items.requestLayout();
        assertTrue(waitFor(() -> items.findViewHolderForAdapterPosition(1) != null, 2000)); // header, 4031
        tap(items.findViewHolderForAdapterPosition(1).itemView);
        Intent in = shadowOf(theme).getNextStartedActivity();
        // The item's package URL on the test server is passed on to the next screen.
        assertEquals(server.baseUrl() + "/pic/mm4031.zip", in.getStringExtra("KEY_DOWN_LOAD_URL"));
        MMCosplayActivity a = launch(MMCosplayActivity.class, in);
        // The loading view hides, and the retry stays hidden, once the package has loaded without
        // error.
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_loading).getVisibility() == View.GONE, 5000));
        assertEquals(View.GONE, a.findViewById(R.id.tv_refresh).getVisibility());
        // The tap goes to the parent of the label found by its text.
        tap(((View) findByText(a.getWindow().getDecorView(), "从相册选择").getParent()));
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo("me.jpg", 360, 480).getAbsolutePath());
        shadowOf(a).receiveResult(pick, 200, new Intent().putStringArrayListExtra("loadimagepath", paths));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(MMPhotoActivity.class.getName(), edit.getComponent().getClassName());
        // 360 is the width given to photo above, passed on inside the "tb" bundle.
        assertEquals(360, edit.getBundleExtra("tb").getInt("tsmmphto_width"));

        MMPhotoActivity p = launch(MMPhotoActivity.class, edit);
        TextView tip = p.findViewById(R.id.magic_tip_all);
        // contentEquals compares with the CharSequence that getText returns, without converting it
        // to a String first.
        assertTrue(waitFor(() -> "没有识别到脸部，换张照片试试吧".contentEquals(tip.getText()), 5000));
        // The photo-picking layout shows again, so the user can choose another photo.
        assertEquals(View.VISIBLE, p.findViewById(R.id.face_detc_selctphoto_layout).getVisibility()); // another pick is offered

        MMCosplayActivity bad = launch(MMCosplayActivity.class, new Intent().putExtra("bean", item())
                .putExtra("KEY_DOWN_LOAD_URL", server.baseUrl() + "/pic/none.zip")); // not a package
        TextView retry = bad.findViewById(R.id.tv_refresh);
        assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE, 5000));
        assertEquals("矮油,出错了诶~重试", retry.getText().toString());
    }

    @Test
    public void cameraPhotoIsSavedToTheGalleryAndHomeEndsTheCameraFlow() throws Exception {
        // A full intent: the item, a source of 1, type 2, a 240 x 320 photo as the media path, and
        // sticker "901".
        Intent in = new Intent().putExtra("bean", item()).putExtra("INTENT_PARA_FROM", 1).putExtra("type", 2)
                .putExtra("mediaUrl", photo("shot.jpg", 240, 320).getAbsolutePath()).putExtra("INTENT_PARA_STICKER_ID", "901");
        ARResultActivity r = launch(ARResultActivity.class, in);
        tap(r.findViewById(R.id.btn_save));
        // Runs the save's posted work before the toast is read.
        idle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        tap(r.findViewById(R.id.btn_home));
        // Home returns RESULT_OK and closes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(r.isFinishing());

        // Without "mediaUrl" the screen finishes as soon as it launches and shows the toast
        // checked below.
        ARResultActivity none = launch(ARResultActivity.class, new Intent().putExtra("bean", item()).putExtra("type", 2));
        assertTrue(none.isFinishing());
        assertEquals("数据解析错误", ShadowToast.getTextOfLatestToast());
    }
}
