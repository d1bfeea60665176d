/*
 * Builds a FireworkParticle with a random burst image and a random trail image. Its start sits
 * just above the container's bottom near the right side, and its burst height is random within the
 * upper half. The bitmaps are decoded once when the class loads and are shared by every particle.
 */
package cn.j.guang.ui.view.firework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.View;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;

import java.util.Random;

public class FireworkFactory {

    public static Bitmap[] burstBitmaps = new Bitmap[]{
            loadBitmap(R.drawable.ltj_zb_yanhua_one),
            loadBitmap(R.drawable.ltj_zb_yanhua_two),
            loadBitmap(R.drawable.ltj_zb_yanhua_three),
            loadBitmap(R.drawable.ltj_zb_yanhua_four),
            loadBitmap(R.drawable.ltj_zb_yanhua_fives),
            loadBitmap(R.drawable.ltj_zb_yanhua_six),
            loadBitmap(R.drawable.ltj_zb_yanhua_seven)
    };

    public static Bitmap[] trailBitmaps = new Bitmap[]{
            loadBitmap(R.drawable.ltj_zb_yanhuaweiba_chang),
            loadBitmap(R.drawable.ltj_zb_yanhuaweiba_duan),
    };

    public static FireworkParticle createFirework(View container) {
        FireworkParticle firework = new FireworkParticle();
        Bitmap burstBitmap = randomBurstBitmap();
        Bitmap trailBitmap = randomTrailBitmap();
        // This is half the burst height at threshold scale, so the burst's top stays inside the
        // view. For example, a 200 px burst in a 1000 px tall container gets an end y in [100,
        // 500).
        int bombThreshold = (int)(burstBitmap.getHeight() * Firework.threshold) / 2;
        int mThird = container.getHeight() / 2;
        int startX = computeStartX(container.getWidth());
        Point startPoint = new Point(startX, container.getHeight() - ScreenUtils.dpToPx(36.f));
        Point endPoint = new Point(startX, randomBetween(bombThreshold, mThird));
        firework.burstBitmap = burstBitmap;
        firework.trailBitmap = trailBitmap;
        firework.startPoint = startPoint;
        firework.endPoint = endPoint;
        return firework;
    }

    //启动点在水平上的位置
    public static int computeStartX(int width) {
        int n = 5;
        // randomBetween(0, 6) returns 0 to 5, so x runs from 5 to 0 and the start sits between 100
        // dp and 50 dp left of the right edge.
        int x = n - randomBetween(0, 6);
        width = width - ScreenUtils.dpToPx(50.f) - x * ScreenUtils.dpToPx(10.f);
        return width;
    }

    public static Bitmap loadBitmap(int res) {
        return BitmapFactory.decodeResource(JcnApplication.getApp().getResources(), res);
    }


    public static Bitmap randomBurstBitmap() {
        Random r = new Random();

        return burstBitmaps[r.nextInt(7)];
    }

    public static Bitmap randomTrailBitmap() {
        Random r = new Random();
        return trailBitmaps[r.nextInt(2)];
    }

    public static int randomBetween(int min, int max) {
        Random r = new Random();
        // The upper bound is exclusive, and max must be greater than min.
        return r.nextInt(max - min) + min;
    }
}
