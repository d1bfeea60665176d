/*
 * Warps a makeup image onto the detected face by drawing a triangle mesh. Its texture coordinates
 * come from the makeup resource's own landmark points, and its vertex positions come from the
 * current frame's landmarks. Both point sets get the same 16 appended points, 8 derived from
 * landmarks and 8 on the unit-square border, so one vertex index picks matching points in each.
 * Each frame, draw fetches the landmarks and onPreDraw normalizes them for buildVertexBuffer. The
 * mesh is then drawn into the base framebuffer, and a second FrameBuffer stage combines that
 * drawing, as mask, with the input texture. init must run before draw.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.FrameBuffer;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;

import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MakeupFilter extends BaseFilter {
    /**
     * Second stage: it takes the input frame plus the mesh drawing as mask, and its output becomes
     * this filter's result.
     */
    private FrameBuffer frameBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private MakeupModel makeupModel;
    private MakeupModel.MakeupRes makeupRes;
    /**
     * Stays -1 until init uploads the makeup image; after that it is the texture bound for the
     * mesh draw.
     */
    private int textureId = -1;

    private FaceActionSource faceSource;

    public MakeupFilter(MakeupModel makeupModel, FaceActionSource faceSource, int renderWidth, int renderHeight) {
        super(renderWidth, renderHeight);
        frameBuffer = new FrameBuffer(renderWidth, renderHeight);

        this.makeupModel = makeupModel;
        // Only the first entry of triangles is used; its indices and its landmark points define
        // the mesh.
        makeupRes = makeupModel.triangles.get(0);
        vertexIndexes = makeupRes.vertexIndexes;
        indexBuffer = createShortBuffer(vertexIndexes);
        // Texture coordinates depend only on the resource, so they are expanded once here, while
        // vertex positions are rebuilt every frame.
        texCoords = expandLandmarks(makeupRes.resFacePoints);

        this.faceSource = faceSource;
    }

    @Override
    public void init(GlThread glThread, RenderContext renderContext, boolean useLocalVert) {
        super.init(glThread, renderContext, useLocalVert);
        frameBuffer.init(glThread, null, true);

        // Decoded from resDir/foldername/res here rather than in the constructor, because
        // uploading the texture needs the GL context set up by init.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(makeupModel.resDir, makeupModel.foldername + "/" + makeupRes.res).getAbsolutePath());

        textureId = FileUtils.loadTexture(bitmap, textureId, true);
    }

    private float[] texCoords;
    /**
     * Triangle indices into the expanded point list; one index selects both a vertex position and
     * its texture coordinate, so both arrays must keep the same point order.
     */
    private short[] vertexIndexes;

    @Override
    public FloatBuffer buildVertexBuffer() {// 计算得到顶点的坐标偏移值, 转为[-1,1]即可得到GL绘制的顶点坐标
        // Maps [0,1] to clip space [-1,1]: 0.25 * 2 - 1 = -0.5, and 1 stays 1.
        float[] vertexCoords = new float[normalizedPoints.length];
        for (int i = 0; i < normalizedPoints.length; i++) {
            vertexCoords[i] = normalizedPoints[i] * 2f - 1f;
        }

        vertexBuffer = createFloatBuffer(vertexCoords);
        return vertexBuffer;
    }

    @Override
    public FloatBuffer buildTexCoordBuffer() {// 自定义纹理坐标
        // Wraps the texCoords expanded in the constructor; position 0 makes GL start reading at
        // the first coordinate.
        texCoordBuffer = createFloatBuffer(texCoords);
        ((Buffer) texCoordBuffer).position(0);
        return texCoordBuffer;
    }

    /**
     * Returns a copy of points with 16 points (32 floats) appended, stored as x,y pairs so index
     * 2k is the x of point k. Writes reach index 243, so points must hold at least 212 floats; any
     * entries from 212 on are overwritten.
     */
    public float[] expandLandmarks(float[] points) {
        float[] p2 = new float[points.length + 16 * 2];
        System.arraycopy(points, 0, p2, 0, points.length);
        // 虚点
        p2[218] = p2[98] + (p2[98] - p2[86]) * 3;
        p2[219] = p2[99] + (p2[99] - p2[87]) * 3;
        p2[226] = p2[86] + (p2[86] - p2[98]) * 4;
        p2[227] = p2[87] + (p2[87] - p2[99]) * 4;
        p2[214] = p2[2] + (p2[2] - p2[86]);
        p2[215] = p2[3] + (p2[3] - p2[87]);
        p2[222] = p2[62] + (p2[62] - p2[86]);
        p2[223] = p2[63] + (p2[63] - p2[87]);

        // This group is built from the first one; the x and y of a point can start from different
        // derived points (212 from 226, 213 from 215).
        p2[212] = p2[226] + (p2[214] - p2[86]);
        p2[213] = p2[215] + (p2[227] - p2[87]);
        p2[224] = p2[226] + (p2[222] - p2[86]);
        p2[225] = p2[223] + (p2[227] - p2[87]);

        p2[216] = p2[218] + (p2[214] - p2[86]);
        p2[217] = p2[215] + (p2[219] - p2[87]);
        p2[220] = p2[218] + (p2[222] - p2[86]);
        p2[221] = p2[223] + (p2[219] - p2[87]);

        // Eight fixed border points in order: (0,0), (0,0.5), (0,1), (0.5,1), (1,1), (1,0.5),
        // (1,0), (0.5,0).
        p2[228] = 0f;
        p2[229] = 0f;
        p2[230] = 0f;
        p2[231] = 0.5f;

        p2[232] = 0f;
        p2[233] = 1f;
        p2[234] = 0.5f;
        p2[235] = 1f;

        p2[236] = 1f;
        p2[237] = 1f;
        p2[238] = 1f;
        p2[239] = 0.5f;

        p2[240] = 1f;
        p2[241] = 0f;
        p2[242] = 0.5f;
        p2[243] = 0f;
        return p2;
    }

    @Override
    public void onPreDraw(int pointer) {
        // Refreshes normalizedPoints from the facePoints set in draw before the base setup,
        // because buildVertexBuffer reads that array.
        computeNormalizedPoints();
        super.onPreDraw(pointer);
    }

    private float[] normalizedPoints;// 在这里保存标准化的图片顶点坐标集合
    /**
     * Set by draw from faceSource each frame, in render pixels.
     */
    PointF[] facePoints;

    public void computeNormalizedPoints() {
        // With no landmarks, normalizedPoints keeps the previous frame's values.
        if (facePoints == null || facePoints.length <= 0) {
            return;
        }
        // Same layout as the expandLandmarks output; writes up to index 243 need at least 106 face
        // points.
        normalizedPoints = new float[facePoints.length * 2 + 16 * 2];
        for (int i = 0; i < facePoints.length; i++) {
            PointF point = facePoints[i];
            // Divides by render size, so x 360 at width 720 gives 0.5.
            float x = point.x / width;
            float y = point.y / height;
            normalizedPoints[i * 2] = x;
            normalizedPoints[i * 2 + 1] = y;
        }
        //虚点
        normalizedPoints[218] = normalizedPoints[98] + (normalizedPoints[98] - normalizedPoints[86]) * 3;
        normalizedPoints[219] = normalizedPoints[99] + (normalizedPoints[99] - normalizedPoints[87]) * 3;
        normalizedPoints[226] = normalizedPoints[86] + (normalizedPoints[86] - normalizedPoints[98]) * 4;
        normalizedPoints[227] = normalizedPoints[87] + (normalizedPoints[87] - normalizedPoints[99]) * 4;
        normalizedPoints[214] = normalizedPoints[2] + (normalizedPoints[2] - normalizedPoints[86]);
        normalizedPoints[215] = normalizedPoints[3] + (normalizedPoints[3] - normalizedPoints[87]);
        normalizedPoints[222] = normalizedPoints[62] + (normalizedPoints[62] - normalizedPoints[86]);
        normalizedPoints[223] = normalizedPoints[63] + (normalizedPoints[63] - normalizedPoints[87]);

        normalizedPoints[212] = normalizedPoints[226] + (normalizedPoints[214] - normalizedPoints[86]);
        normalizedPoints[213] = normalizedPoints[215] + (normalizedPoints[227] - normalizedPoints[87]);
        normalizedPoints[224] = normalizedPoints[226] + (normalizedPoints[222] - normalizedPoints[86]);
        normalizedPoints[225] = normalizedPoints[223] + (normalizedPoints[227] - normalizedPoints[87]);

        normalizedPoints[216] = normalizedPoints[218] + (normalizedPoints[214] - normalizedPoints[86]);
        normalizedPoints[217] = normalizedPoints[215] + (normalizedPoints[219] - normalizedPoints[87]);
        normalizedPoints[220] = normalizedPoints[218] + (normalizedPoints[222] - normalizedPoints[86]);
        normalizedPoints[221] = normalizedPoints[223] + (normalizedPoints[219] - normalizedPoints[87]);

        normalizedPoints[228] = 0f;
        normalizedPoints[229] = 0f;
        normalizedPoints[230] = 0f;
        normalizedPoints[231] = 0.5f;

        normalizedPoints[232] = 0f;
        normalizedPoints[233] = 1f;
        normalizedPoints[234] = 0.5f;
        normalizedPoints[235] = 1f;

        normalizedPoints[236] = 1f;
        normalizedPoints[237] = 1f;
        normalizedPoints[238] = 1f;
        normalizedPoints[239] = 0.5f;

        normalizedPoints[240] = 1f;
        normalizedPoints[241] = 0f;
        normalizedPoints[242] = 0.5f;
        normalizedPoints[243] = 0f;

        // Flips y for all 122 points, derived and border ones included: y 0.25 becomes 0.75, and
        // border point (0,0) becomes (0,1). The texCoords are not flipped.
        for (int i = 0; i < 122; i += 1) { // 从左下角翻转到左上角
            normalizedPoints[i * 2 + 1] = 1 - normalizedPoints[i * 2 + 1];
        }
    }

    private int outputTexture;

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    /**
     * True before the first composite and again after a frame without landmarks; while it is true,
     * hidden frames output the input texture.
     */
    private boolean needsRefresh = true;

    @Override
    public void draw() {
        if (needsRefresh) {
            outputTexture = super.getOutputTexture();
        }

        facePoints = faceSource.getFacePoints();// 人脸关键点
        // No face: the input passes through, and the next frame with a face starts fresh.
        if (facePoints == null) {
            outputTexture = inputTexture;
            needsRefresh = true;
            return;
        }

        if (isVisible()) {
            // The mesh goes into the base framebuffer, whose texture super.getOutputTexture
            // returns below as the mask.
            bindFramebuffer();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glViewport(0, 0, width, height);

            GLES20.glUseProgram(programId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            onPreDraw(programId);

            // Indexed draw of vertexIndexes.length shorts, read three per triangle.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, vertexIndexes.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

            unbindFramebuffer();
            frameBuffer.setInputTexture(inputTexture);
            frameBuffer.setMaskTexture(super.getOutputTexture());
            frameBuffer.draw();

            outputTexture = frameBuffer.getOutputTexture();
            needsRefresh = false;
        } else if (needsRefresh) {
            outputTexture = inputTexture;
        }
    }

    @Override
    public void release() {
        super.release();
        // Frees the makeup texture and the second stage along with the base resources.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        frameBuffer.release();
    }
}
