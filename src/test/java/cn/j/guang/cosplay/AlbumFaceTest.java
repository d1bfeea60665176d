/*
 * Drives the album flow end to end under Robolectric. pick() draws a face over the shared device
 * image, opens the album menu from the cos tab, and taps the one grid photo to reach
 * MakeAlbumActivity. Each test then waits for a face result and taps share, twice. The counter
 * must read "1/2" and then "2/2". The first test follows the finished screen to its web page and
 * counts two img tags in the served HTML. The second sends the second share to a dead API address,
 * restores it, taps retry, and checks that both served pictures decode.
 */
package cn.j.guang.cosplay;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.cosplay.MakeAlbumActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumSelectPhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An album made from a picked photo with a face: each face change is added to the list, and the full list is uploaded into the album page. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFaceTest extends AppTestBase {

    /**
     * facePhoto overwrites the file that deviceImage registers, so the single grid cell shows the
     * face picture. The album screen is returned already launched from the photo tap.
     */
    private static MakeAlbumActivity pick() throws Exception {
        FaceResultTest.facePhoto(MagicPhotoTest.deviceImage());
        Intent in = CosplayFlowTest.fromCosTab("主题相册"); // the cos tab's album menu: two pictures, its album page
        assertEquals(MakeAlbumHomeActivity.class.getName(), in.getComponent().getClassName());
        MakeAlbumHomeActivity home = launch(MakeAlbumHomeActivity.class, in);
        tap(home.findViewById(R.id.bt_pic));
        MakeAlbumSelectPhotoActivity photos = launch(MakeAlbumSelectPhotoActivity.class, shadowOf(home).getNextStartedActivity());
        GridView grid = photos.findViewById(R.id.photogridview);
        // The grid fills after launch, so this polls for up to 5000 ms. Exactly one child means
        // only the registered image is listed, so getChildAt(0) below is that photo.
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 5000));
        tap(grid.getChildAt(0).findViewById(R.id.photo));
        // Robolectric records started activities but does not run them, so the intent from the
        // photo tap is launched by hand here.
        return launch(MakeAlbumActivity.class, shadowOf(photos).getNextStartedActivity());
    }

    @Test
    public void faceChangesAreListedAndTheAlbumIsUploadedAndOpened() throws Exception {
        MakeAlbumActivity a = pick();
        TextView count = a.findViewById(R.id.tv_selected_num);
        // The counter's denominator is 2 for this menu, so after round i it must read i/2: "1/2",
        // then "2/2".
        for (int i = 1; i <= 2; i++) {
            assertTrue(waitFor(() -> a.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE
                    && a.findViewById(R.id.layout_mengceng).getVisibility() == View.GONE, 10000)); // a face change is shown
            tap(a.findViewById(R.id.layout_share)); // it flies into the list
            String n = i + "/2";
            // contentEquals compares the CharSequence from getText without building a String. n is
            // a fresh local in each round, as the lambda needs.
            assertTrue(waitFor(() -> n.contentEquals(count.getText()), 5000));
        }
        // After the second picture the screen finishes by itself and starts the web page. The 15 s
        // wait covers the upload.
        assertTrue(waitFor(a::isFinishing, 15000));
        Intent page = shadowOf(a).getNextStartedActivity();
        String url = page.getBundleExtra("tb").getString("tsweburl"); // the web view with the album page
        // The URL is also the assertion message, so a mismatch prints it. It must start with the
        // test server's album path and end with menu id 501.
        assertTrue(url, url.startsWith(server.baseUrl() + "/html/album?albumid=") && url.endsWith("&menuId=501"));
        try (InputStream in = new URL(url).openStream()) { // the album holds both pictures
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Splitting on "<img " gives one more piece than there are tags, hence the minus one.
            // Two tags give three pieces, and 3 - 1 = 2.
            assertEquals(html, 2, html.split("<img ").length - 1);
        }
    }

    @Test
    public void anAlbumWhosePicturesFailToJoinItIsUploadedAgainOnRetry() throws Exception {
        MakeAlbumActivity a = pick();
        for (int i = 1; i <= 2; i++) {
            assertTrue(waitFor(() -> a.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE
                    && a.findViewById(R.id.layout_mengceng).getVisibility() == View.GONE, 10000));
            // The URL is changed only before the second tap, so the first face change goes through
            // normally. It must be set back before the retry tap below.
            if (i == 2) cn.talrolor.hers.business.AppConfig.mobileApiUrl = "http://127.0.0.1:9"; // the pictures upload, but no server takes them into the album
            tap(a.findViewById(R.id.layout_share));
        }
        TextView retry = a.findViewById(R.id.tv_refresh);
        // The wait is for the exact retry text on tv_refresh, which the screen shows when joining
        // the album fails.
        assertTrue(waitFor(() -> "矮油,出错了诶~继续".contentEquals(retry.getText()), 15000));
        cn.talrolor.hers.business.AppConfig.mobileApiUrl = server.baseUrl();
        tap(retry);
        assertTrue(waitFor(a::isFinishing, 15000));
        try (InputStream in = new URL(shadowOf(a).getNextStartedActivity().getBundleExtra("tb").getString("tsweburl")).openStream()) {
            // The regex captures each img src up to its closing quote. find() runs twice, so the
            // page must list at least two images.
            Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int n = 0; n < 2; n++) { // the album holds both pictures, uploaded again from their files
                assertTrue(img.find());
                try (InputStream pic = new URL(img.group(1)).openStream()) {
                    byte[] b = pic.readAllBytes();
                    // Each src must download as data that BitmapFactory can decode. A null decode
                    // fails, with the URL as the message.
                    assertTrue(img.group(1), BitmapFactory.decodeByteArray(b, 0, b.length) != null);
                }
            }
        }
    }
}
