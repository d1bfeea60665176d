/*
 * Mutable state of one firework, filled by FireworkFactory, updated by Firework's animators and
 * read when drawing.
 */
package cn.j.guang.ui.view.firework;

import android.graphics.Bitmap;
import android.graphics.Point;

public class FireworkParticle {

    public Point startPoint;
    public Point endPoint;
    public Point currentPoint;
    //爆竹效果
    public Bitmap burstBitmap;
    //拉条
    public Bitmap trailBitmap;
    //爆竹缩放比
    public float scale;
    public float alpha;
}
