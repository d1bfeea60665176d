/*
 * Launches ResultCosplayActivity directly with the extras that a finished cosplay photo carries:
 * the MenuDetailEntity as bean, the image path as mediaUrl, and type and INTENT_PARA_FROM both 2.
 * One test taps 保存 and reads the toast. The other leaves out bean and expects the screen to be
 * finishing right after launch.
 */
package cn.j.guang.cosplay;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.j.guang.AppTestBase;
import cn.j.guang.ui.activity.cosplay.ResultCosplayActivity;
import cn.j.hers.business.model.cos.MenuDetailEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The result screen that a cosplay photo ends on: saving it to the gallery; without its item it closes. */
@RunWith(RobolectricTestRunner.class)
public class ResultCosplayTest extends AppTestBase {

    @Test
    public void photoResultIsSavedToTheGallery() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "result.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            // A real 120 by 160 PNG is written so the save has a decodable picture to copy.
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        MenuDetailEntity item = new MenuDetailEntity();
        item.menuId = "401";
        item.itemId = "4011";
        Intent in = new Intent().putExtra("bean", item).putExtra("mediaUrl", png.getAbsolutePath())
                .putExtra("type", 2).putExtra("INTENT_PARA_FROM", 2);
        ResultCosplayActivity a = launch(ResultCosplayActivity.class, in);
        tap(findByText(top(a), "保存"));
        // idle lets the save finish before the latest toast is read.
        idle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutItsItemTheScreenCloses() {
        // Only mediaUrl is given; /none.png never has to exist, because the missing bean alone
        // closes the screen.
        ResultCosplayActivity a = launch(ResultCosplayActivity.class, new Intent().putExtra("mediaUrl", "/none.png"));
        // isFinishing is checked straight after launch, with no idle, so the screen finishes
        // during its own start-up.
        assertTrue(a.isFinishing());
    }
}
