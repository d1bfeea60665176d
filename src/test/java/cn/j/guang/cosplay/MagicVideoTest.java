package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.MagicVideoActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoHomeActivity;
import cn.j.guang.ui.activity.cosplay.MagicVideoSelectPhotoActivity;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Magic video: a photo picked on its home screen goes to the face check, which finds no face and offers another pick. */
@RunWith(RobolectricTestRunner.class)
public class MagicVideoTest extends AppTestBase {

    @Test
    public void pickedPhotoWithoutAFaceOffersAnotherPick() throws Exception {
        File png = MagicPhotoTest.deviceImage();
        MenuDetailEntity bean = new MenuDetailEntity(); // as DressingThemeActivity opens a video item
        bean.itemId = "901";
        bean.menuId = "90";
        MagicVideoHomeActivity home = launch(MagicVideoHomeActivity.class, new Intent().putExtra("bean", bean)
                .putExtra("KEY_DOWN_LOAD_URL", server.baseUrl() + "/pic/mv901.zip").putExtra("menu_id", "90"));
        home.findViewById(R.id.bt_camera).performClick();
        assertEquals(MagicVideoCameraActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        home.findViewById(R.id.bt_pic).performClick();
        Intent select = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MagicVideoSelectPhotoActivity.class.getName(), select.getComponent().getClassName());

        MagicVideoSelectPhotoActivity photos = launch(MagicVideoSelectPhotoActivity.class, select);
        GridView grid = photos.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 5000));
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        assertEquals(200, shadowOf(photos).getResultCode());
        shadowOf(home).receiveResult(select, 200, shadowOf(photos).getResultIntent());
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(MagicVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), video.getStringExtra("imagePath"));
        assertEquals("file", video.getStringExtra("FROM_"));

        MagicVideoActivity check = launch(MagicVideoActivity.class, video);
        TextView tip = check.findViewById(R.id.magic_tip_all);
        assertTrue(waitFor(() -> check.getString(R.string.can_not_find_face).contentEquals(tip.getText()), 5000));
        check.findViewById(R.id.layout_pic).performClick();
        Intent again = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(MagicVideoSelectPhotoActivity.class.getName(), again.getComponent().getClassName());
        shadowOf(check).receiveResult(again, Activity.RESULT_CANCELED, null); // a cancelled pick keeps the choice
        assertTrue(check.findViewById(R.id.layout_pic).isShown());
    }
}
