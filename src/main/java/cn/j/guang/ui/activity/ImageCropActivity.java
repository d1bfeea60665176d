/*
 * Lets the user move and zoom an image, loaded by the "id" extra, under a crop frame whose height
 * is set to the screen width. On confirm, saveCrop captures the drawn content view, cuts out the
 * part where the shown bitmap and the frame overlap, saves it, and returns the new id with
 * RESULT_OK. If there is no overlap, it finishes without setting a result. The decoded bitmap is
 * kept in a field so onDestroy can release it.
 */
package cn.j.guang.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.view.image.ZoomImageView;

public class ImageCropActivity extends BaseActivity {

    private TextView confirmButton;
    private TextView backButton;
    private ZoomImageView zoomImageView;
    private ImageView cropRectView;
    private Bitmap bitmap;
    private String imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagecrop);
        imageId = getIntent().getStringExtra("id");
        zoomImageView = (ZoomImageView) findViewById(R.id.zoomview);
        cropRectView = (ImageView) findViewById(R.id.rectangleview);
        // The frame's height is set to the screen width; with a full-width frame, this makes it
        // square.
        cropRectView.getLayoutParams().height = (int) ScreenUtils.getScreenWidth();
        confirmButton = (TextView) findViewById(R.id.btn_conform);
        backButton = (TextView) findViewById(R.id.btn_back);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bitmap = ImageUtils.decodeSampledBitmap(imageId);
        zoomImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageUtils.recycleBitmapLegacy(bitmap);
    }

    private void saveCrop() {
        View view = findViewById(android.R.id.content);
        view.setDrawingCacheEnabled(true);
        // The crop is taken from the content view's drawing cache, so the coordinates are screen
        // pixels of that view, not pixels of the source bitmap.
        Bitmap zoomImageBitmap = view.getDrawingCache();
        int[] coordinates = computeCropRect();
        // A zero or negative width or height means the bitmap and frame do not overlap; the
        // activity closes without a result.
        if (coordinates[2] > 0 && coordinates[3] > 0) {
            Bitmap picture = Bitmap.createBitmap(zoomImageBitmap, coordinates[0], coordinates[1], coordinates[2],
                    coordinates[3], null, false);
            // The returned id is passed back to the caller under "id".
            String id = ImageUtils.saveBitmap(picture, "", "hers/useravaster", false, 0);
            picture.recycle();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("id", id);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            finish();
        }
    }

    // Intersection of the shown bitmap and the crop frame as {x, y, width, height}, inset by a small border.
    private int[] computeCropRect() {
        int[] coordinates = new int[4];
        int[] bitmapLocation = zoomImageView.getBitmapLocation();
        // Each edge keeps the inner of the two: the larger left and top, and the smaller right and
        // bottom. bitmapLocation is used as {left, top, right, bottom}.
        coordinates[0] = bitmapLocation[0] > cropRectView.getLeft() ? bitmapLocation[0] : cropRectView.getLeft();
        coordinates[1] = bitmapLocation[1] > cropRectView.getTop() ? bitmapLocation[1] : cropRectView.getTop();
        coordinates[2] = (bitmapLocation[2] > cropRectView.getRight() ? cropRectView.getRight() : bitmapLocation[2])
                - coordinates[0];
        coordinates[3] = (bitmapLocation[3] > cropRectView.getBottom() ? cropRectView.getBottom() : bitmapLocation[3])
                - coordinates[1];
        // For example, a bitmap at {0,300,1080,1500} and a frame at {0,420,1080,1500} give
        // {0,420,1080,1080}. At 3 px per dp, the 2 dp inset on each side turns this into
        // {6,426,1068,1068}.
        coordinates[0] += ScreenUtils.dpToPx(2f);
        coordinates[1] += ScreenUtils.dpToPx(2f);
        coordinates[2] -= ScreenUtils.dpToPx(4f);
        coordinates[3] -= ScreenUtils.dpToPx(4f);
        return coordinates;
    }

}
