/*
 * Lays a bitmap's rows along two curves, a top path and a bottom path, built from the anchor and a
 * given width and height. buildPaths must run after setAnchor, and fillVertices after buildPaths.
 * fillVertices places each mesh row on the straight segment between a point on the top path and a
 * point on the bottom path. It starts both points further along their paths as progress grows, so
 * the picture slides down the curves. PathMeasure clamps distances past a path's end to its last
 * point.
 */
package cn.j.guang.ui.view.laddin;

import android.graphics.Path;
import android.graphics.PathMeasure;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ActivityUtils;

public class PathMesh extends MeshBase {

    public Path topPath = new Path();
    public Path bottomPath = new Path();

    public PathMeasure topMeasure = new PathMeasure();
    public PathMeasure bottomMeasure = new PathMeasure();

    public PathMesh(int cols, int rows) {
        super(cols, rows);
    }

    /**
     * Both paths start at y 15, the top one at x 0 and the bottom one at anchorX. Each runs
     * straight down to anchorY/3 and then curves to height h, ending 20dp left of w and 20dp right
     * of w respectively.
     */
    public void buildPaths(float w, float h) {
        topMeasure.setPath(topPath, false);
        bottomMeasure.setPath(bottomPath, false);
        float x = anchorX;
        float start_y = anchorY;
        topPath.reset();
        bottomPath.reset();
        int top = 15;
        topPath.moveTo(0, top);
        bottomPath.moveTo(x, top);
        topPath.lineTo(0, (float) anchorY / 3.0f);
        bottomPath.lineTo(x, (float) anchorY / 3.0f);
        // For example, anchorY 300 and h 900 give y 150. The first control point of each curve
        // then sits at y 150 + 750/2 = 525.
        int y = (int) start_y / 2;
        topPath.cubicTo(0, y + (h - (float) y) / 2.0f, w / 2 + 30, y + (h - (float) y) * 5 / 12, w - ActivityUtils.dpToPx(JcnApplication.getContext(), 20), h);
        bottomPath.cubicTo(x, y + (h - (float) y) / 2.0f, w, y + (h - (float) y) * 2 / 3, w + ActivityUtils.dpToPx(JcnApplication.getContext(), 20), h);

    }

    public void fillVertices(int progress) {

        // Paths are measured again here because buildPaths may have changed them since the last
        // step.
        topMeasure.setPath(topPath, false);
        bottomMeasure.setPath(bottomPath, false);

        float[] points = {0f, 0f};
        float[] temp = {0f, 0f};

        int i = 0;

        float startX = 0f;
        float startY = 0f;
        float fixPathX = 0f;
        float fixPathY = 0f;
        float topLen = topMeasure.getLength();
        float bottomLedn = bottomMeasure.getLength();
        // Each path is split into rows steps, so progress 40 reaches the end of the path. For
        // example, a top length of 800 gives 20 per step, and progress 10 gives topDistance 200.
        float rowLen = bottomLedn / this.rows;
        float colLen = topLen / this.rows;
        float topDistance = colLen * progress;
        float bottomDistance = rowLen * progress;
        float bitmapSpacing = anchorY;
        topMeasure.getPosTan(topDistance, points, null);
        topMeasure.getPosTan(topDistance + bitmapSpacing, temp, null);

        startX = points[0];
        fixPathX = temp[0];
        startY = points[1];
        fixPathY = temp[1];
        float subX = startX - fixPathX;
        float subY = startY - fixPathY;
        // The straight distance between the start point and the point anchorY further along the
        // path, divided by rows, is the per-row spacing. For example, a 400 px chord gives 10 px
        // per row.
        float topXOff = (float) Math.sqrt((subX * subX + subY * subY)) / this.rows;

        bottomMeasure.getPosTan(bottomDistance, points, null);
        bottomMeasure.getPosTan(bottomDistance + bitmapSpacing, temp, null);
        startX = points[0];
        fixPathX = temp[0];
        startY = points[1];
        fixPathY = temp[1];
        subX = startX - fixPathX;
        subY = startY - fixPathY;

        float bottomXOff = (float) Math.sqrt((subX * subX + subY * subY)) / this.rows;

        float[] sv = new float[2];
        float[] ev = new float[2];

        // walk both paths row by row and interpolate the columns between them
        for (int y = 0; y <= this.rows; y++) {
            // Row y sits y spacings past the start on each path, so all rows together span roughly
            // that chord.
            topMeasure.getPosTan(topDistance + y * topXOff, sv, null);
            bottomMeasure.getPosTan(bottomDistance + y * bottomXOff, ev, null);
            float sx = sv[0];
            float ex = ev[0];
            float sy = sv[1];
            float ey = ev[1];
            float fh = ey - sy;
            float fw = ex - sx;

            // Columns are evenly spaced from the top-path point (x 0) to the bottom-path point (x
            // cols). The index i runs row by row, which is the order drawBitmapMesh reads.
            for (int x = 0; x <= this.cols; x++) {
                float rowFraction = x * fw / cols;
                float colFraction = x * fh / cols;
                this.vertices[i * 2] = sx + rowFraction;
                this.vertices[i * 2 + 1] = sy + colFraction;
                i += 1;
            }
        }
    }
}
