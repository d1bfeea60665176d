package cn.j.guang.cosplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.j.guang.AppConfig;
import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.activity.cosplay.DressingChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.DressingTakePhotoActivity;
import cn.j.guang.ui.activity.cosplay.MagicCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicChangeFaceActivity;
import cn.j.guang.ui.activity.cosplay.MagicHomeActivity;
import cn.j.guang.ui.activity.cosplay.MagicSelectPhotoActivity;
import cn.j.hers.business.share.ShareHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo with a face (a skin-toned oval) goes through the face change to its result, which is saved or uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FaceResultTest extends AppTestBase {

    /** Writes a 360x480 picture (a dressing frame's width) into f: a skin-toned oval on a blue-grey ground. */
    static File facePhoto(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(70, 90, 120));
        Paint p = new Paint();
        p.setColor(Color.rgb(224, 172, 140));
        c.drawOval(90, 80, 270, 320, p);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** Hands the picked photo back to the screen that asked for a pick from the device's images. */
    private static void pick(Activity a, File photo) {
        tap(a.findViewById(R.id.btn_choose_ablumb));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getAbsolutePath());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 200, new Intent().putStringArrayListExtra("loadimagepath", paths));
        idle();
    }

    /** Waits for the result: the share bar is hidden while the result is composed, and shown with it. */
    private static void result(Activity a) {
        View share = a.findViewById(R.id.layout_bottom_share);
        assertTrue(waitFor(() -> share.getVisibility() == View.GONE, 5000));
        assertTrue(waitFor(() -> share.getVisibility() == View.VISIBLE, 8000));
    }

    @Test
    public void dressingFaceChangeOfTwoPickedPhotosEndsOnAResultThatIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        DressingChangeFaceActivity a = launch(DressingChangeFaceActivity.class, DressingTest.openMenu("宫廷换装"));
        a.onWindowFocusChanged(true); // as the window gets focus: the screen builds its step animations then
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_choose_all).getVisibility() == View.VISIBLE, 5000));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        pick(a, facePhoto(new File(dir, "face.png")));
        assertTrue(waitFor(() -> a.findViewById(R.id.touchimgview).getVisibility() == View.VISIBLE, 3000));
        tap(a.findViewById(R.id.camera_adjust_hecheng_half_changeface)); // the face is placed: now the body
        idle();
        pick(a, facePhoto(new File(dir, "body.png")));
        assertTrue(waitFor(() -> a.findViewById(R.id.camera_adjust_hecheng_finish_changeface).getVisibility() == View.VISIBLE, 3000));
        tap(a.findViewById(R.id.camera_adjust_hecheng_finish_changeface));
        result(a);

        tap(a.findViewById(R.id.camera_share_save));
        assertTrue(waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.get(saved.size() - 1).getUri()); // into the gallery
    }

    @Test
    public void dressingItemPlacesAPickedPhotoOnItsFrameAndTheResultIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        DressingTakePhotoActivity a = launch(DressingTakePhotoActivity.class, new Intent().putExtra("dressing_id", 4011L));
        assertTrue(waitFor(() -> a.findViewById(R.id.surfaceview).getVisibility() == View.GONE, 5000)); // the frame is shown: the choice of a photo
        pick(a, facePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png")));
        assertTrue(waitFor(() -> a.findViewById(R.id.touchimgview).getVisibility() == View.VISIBLE, 5000)); // after the placing animation
        tap(a.findViewById(R.id.camera_adjust_hecheng_finish));
        result(a);

        tap(a.findViewById(R.id.camera_share_save));
        assertTrue(waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.get(saved.size() - 1).getUri());
        boolean faceInFrame = false; // the result: the picked face through the frame's hole, the frame's colour around it
        for (File f : new File(ImageUtils.generateFilePath("", "hers/takephoto", true, 0)).getParentFile().listFiles()) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            faceInFrame |= b != null && Color.green(b.getPixel(180, 200)) > Color.blue(b.getPixel(180, 200)) + 20
                    && Color.blue(b.getPixel(20, 20)) > Color.green(b.getPixel(20, 20)) + 20 && Color.red(b.getPixel(20, 20)) > 200;
        }
        assertTrue(faceInFrame);

        tap(a.findViewById(R.id.camera_back_result)); // back from the result: the photo on the frame to adjust again
        assertTrue(waitFor(() -> a.findViewById(R.id.camera_adjust_hecheng_finish).getVisibility() == View.VISIBLE, 5000));
    }

    /** The magic photo's menu on the cos tab, its photo picked from the device's images (now with a face): the intent of the face change. */
    private static Intent magicChange() throws Exception {
        facePhoto(MagicPhotoTest.deviceImage()); // the device's image now shows a face
        Intent open = CosplayFlowTest.fromCosTab("魔法换脸");
        assertEquals(MagicHomeActivity.class.getName(), open.getComponent().getClassName());
        MagicHomeActivity h = launch(MagicHomeActivity.class, open);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(h.findViewById(R.id.bt_camera));
        Intent camera = shadowOf(h).getNextStartedActivity();
        assertEquals(MagicCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("305", camera.getStringExtra("itemId"));
        tap(h.findViewById(R.id.bt_pic));
        MagicSelectPhotoActivity photos = launch(MagicSelectPhotoActivity.class, shadowOf(h).getNextStartedActivity());
        GridView grid = photos.findViewById(R.id.photogridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo));
        Intent change = shadowOf(photos).getNextStartedActivity();
        assertEquals("305", change.getStringExtra("itemId"));
        return change;
    }

    @Test
    public void magicPhotoWithAFaceIsChangedAndItsResultUploaded() throws Exception {
        MagicChangeFaceActivity face = launch(MagicChangeFaceActivity.class, magicChange());
        assertTrue(waitFor(() -> face.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, face.findViewById(R.id.common_right_button).getVisibility());
        ImageView shown = face.findViewById(R.id.iv_photo_show);
        assertTrue(waitFor(() -> shown.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap result = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        int centre = result.getPixel(result.getWidth() / 2, result.getHeight() * 200 / 480); // the face, unchanged
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 170);
        // the photo and its result are uploaded: the app drops its copy of each once the server has it
        File uploads = new File(ImageUtils.generateFilePath("", "hers/upload_bg", false, 0)).getParentFile();
        assertTrue(waitFor(() -> uploads.list((dir, name) -> !name.equals(".nomedia")).length == 0, 10000));
        tap(face.findViewById(R.id.layout_share)); // shared to QQ from the share sheet, which QQ's absence ends
        tap(top(face).findViewById(R.id.layout_dialog_qqfriend));
        idle();
        assertEquals(ShareHelper.SharePlatform.QQ.getInstallHint(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void magicPhotoWhosePicturesFailToDownloadShowsTheErrorInsteadOfAResult() throws Exception {
        Intent change = magicChange();
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // its face change answer names pictures that no server sends
        api.createContext("/", x -> {
            byte[] b = ("{\"errcode\":0,\"viewEffect\":1,\"isSave\":1,\"items\":[{\"itemId\":\"4051\",\"\":\"4051\",\"sourceUrl\":\"http://127.0.0.1:9/pic/ci4051.png\","
                    + "\"modelUrl\":\"http://127.0.0.1:9/pic/ci4051.png\",\"coordinates\":\"130,180;230,180;180,260\",\"red\":-1,\"green\":-1,\"blue\":-1}]}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        api.start();
        AppConfig.mobileApiUrl = "http://127.0.0.1:" + api.getAddress().getPort();
        try {
            MagicChangeFaceActivity face = launch(MagicChangeFaceActivity.class, change);
            TextView tip = face.findViewById(R.id.magic_tip_all);
            assertTrue(waitFor(() -> tip.isShown() && tip.getText().toString().startsWith("矮油,好像出错了诶"), 10000));
            waitFor(() -> false, 1000);
            assertTrue(tip.isShown()); // no result replaces it
        } finally {
            api.stop(0);
        }
    }
}
