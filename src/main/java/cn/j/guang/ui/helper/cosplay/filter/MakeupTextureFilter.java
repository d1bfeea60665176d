/*
 * Draws a makeup image onto the live face. The mesh's texture coordinates are the resource's face
 * points plus eight border points, fixed at construction. The mesh geometry is rebuilt each frame
 * from the live landmarks after a three-point affine transform against the resource's loc points.
 * draw renders the makeup texture through that mesh into this filter's framebuffer, then passes
 * the input frame and that result to a FrameBuffer built with only a size. Fallbacks for a missing
 * face or a hidden filter match MakeupBlendFilter.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.FrameBuffer;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 通过贴图
 */
public class MakeupTextureFilter extends BaseFilter {

    private int makeupTexture = -1;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] texCoords;
    private short[] indices;
    private int outputTexture;
    private FaceActionSource faceSource;
    PointF[] landmarks;
    private boolean firstFrame = true;
    private FrameBuffer blendProgram;
    private ShortBuffer indexBuffer;
    private MakeupModel makeupModel;
    private float[] facePoints;
    private float[] loc;
    private MakeupModel.MakeupRes makeupRes;

    /**
     * loc is scaled to this filter's size, not the model's as in MakeupBlendFilter.
     */
    public MakeupTextureFilter(MakeupModel model, FaceActionSource source, int width, int height) {
        super(width, height);
        blendProgram = new FrameBuffer(width, height);
        makeupModel = model;
        makeupRes = model.triangles.get(0);

        indices = makeupRes.vertexIndexes;
        indexBuffer = createShortBuffer(indices);
        facePoints = addExtraPoints(makeupRes.resFacePoints);
        loc = scalePoints(makeupRes.loc, width, height);
        faceSource = source;
    }

    /**
     * Converts the first 106 points from 0..1 to pixels, so points needs at least 212 floats.
     */
    private float[] scalePoints(float[] points, int width, int height) {
        float[] scaledPoints = new float[points.length];
        for (int i = 0; i < 106; i++) {
            scaledPoints[i * 2] = points[i * 2] * width;
            scaledPoints[i * 2 + 1] = points[i * 2 + 1] * height;
        }
        return scaledPoints;
    }

    @Override
    public void init(GlThread thread, RenderContext context, boolean isOutputFilter) {
        super.init(thread, context, isOutputFilter);
        blendProgram.init(thread, null, true);
        // 加载贴图
        File file = new File(makeupModel.resDir, makeupModel.foldername + "/" + makeupRes.res);
        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
        makeupTexture = FileUtils.loadTexture(b, makeupTexture, true);
    }

    /**
     * Geometry comes from texCoords, so updateTexCoords must have filled it first. Each value maps
     * as v*2-1, so 0.75 becomes 0.5.
     */
    @Override
    public FloatBuffer buildVertexBuffer() {
        float[] vertices = new float[texCoords.length];
        for (int i = 0; i < texCoords.length; i++) {
            vertices[i] = texCoords[i] * 2f - 1;
        }
        vertexBuffer = createFloatBuffer(vertices);
        return vertexBuffer;
    }

    /**
     * The fixed resource points sample the makeup image.
     */
    @Override
    public FloatBuffer buildTexCoordBuffer() {
        texCoordBuffer = createFloatBuffer(facePoints);
        texCoordBuffer.position(0);
        return texCoordBuffer;
    }

    /**
     * Expects 212 floats. Appends eight unit-square border points at indices 212 to 227, running
     * through corners and edge midpoints from (0,0) round to (0.5,0).
     */
    public float[] addExtraPoints(float[] points) {
        int num = 8;
        float[] newPoints = new float[points.length + num * 2];
        System.arraycopy(points, 0, newPoints, 0, points.length);

        newPoints[212] = 0f;
        newPoints[213] = 0f;
        newPoints[214] = 0f;
        newPoints[215] = 0.5f;
        newPoints[216] = 0f;
        newPoints[217] = 1f;
        newPoints[218] = 0.5f;
        newPoints[219] = 1f;
        newPoints[220] = 1f;
        newPoints[221] = 1f;
        newPoints[222] = 1f;
        newPoints[223] = 0.5f;
        newPoints[224] = 1f;
        newPoints[225] = 0f;
        newPoints[226] = 0.5f;
        newPoints[227] = 0f;
        return newPoints;
    }

    @Override
    public void onPreDraw(int program) {
        updateTexCoords();
        super.onPreDraw(program);
    }

    public void updateTexCoords() {
        if (landmarks == null || landmarks.length <= 0) {
            return;
        }
        float[] fromPoint = new float[6];
        fromPoint[0] = loc[148];
        fromPoint[1] = loc[149];
        fromPoint[2] = loc[154];
        fromPoint[3] = loc[155];
        fromPoint[4] = loc[196];
        fromPoint[5] = loc[197];
        float[] toPoint = new float[6];
        toPoint[0] = landmarks[74].x;
        toPoint[1] = landmarks[74].y;
        toPoint[2] = landmarks[77].x;
        toPoint[3] = landmarks[77].y;
        toPoint[4] = landmarks[98].x;
        toPoint[5] = landmarks[98].y;
        // The argument order is the reverse of MakeupBlendFilter's: live landmarks 74, 77 and 98
        // come first and loc points 74, 77 and 98 second. The resulting matrix is then applied to
        // the live landmarks.
        float[] matrix = Myjni.GlbGetAffineTransformNew(toPoint, fromPoint);
        // s and tmp hold 212 floats and the border writes reach index 227, so exactly 106
        // landmarks are required.
        float[] s = new float[212];
        float[] tmp = new float[212];
        texCoords = new float[landmarks.length * 2 + 8 * 2];
        for (int i = 0; i < landmarks.length; i++) {
            PointF point = landmarks[i];
            s[i * 2] = point.x;
            s[i * 2 + 1] = point.y;

            tmp[i * 2] = s[i * 2] * matrix[0] + s[i * 2 + 1] * matrix[1] + matrix[2];
            tmp[i * 2 + 1] = s[i * 2] * matrix[3] + s[i * 2 + 1] * matrix[4] + matrix[5];
            texCoords[i * 2] = tmp[i * 2] / width;
            // y is flipped while being normalised: a tmp y of 320 with height 1280 gives 1 - 0.25
            // = 0.75.
            texCoords[i * 2 + 1] = 1.0f - tmp[i * 2 + 1] / height;
        }

        // Border points are written already flipped, as the y-mirror of addExtraPoints' order. So
        // (0,0) there pairs with (0,1) here, and the whole image square maps onto the whole frame.
        texCoords[212] = 0f;
        texCoords[213] = 1f;
        texCoords[214] = 0f;
        texCoords[215] = 0.5f;
        texCoords[216] = 0f;
        texCoords[217] = 0f;
        texCoords[218] = 0.5f;
        texCoords[219] = 0f;
        texCoords[220] = 1f;
        texCoords[221] = 0f;
        texCoords[222] = 1f;
        texCoords[223] = 0.5f;
        texCoords[224] = 1f;
        texCoords[225] = 1f;
        texCoords[226] = 0.5f;
        texCoords[227] = 1f;
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void draw() {
        if (firstFrame) {
            outputTexture = super.getOutputTexture();
        }
        landmarks = faceSource.getFacePoints();
        if (landmarks == null) {
            outputTexture = inputTexture;
            firstFrame = true;
        } else if (isVisible()) {
            bindFramebuffer();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(programId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Unlike MakeupBlendFilter, the mesh samples the makeup image, not the input frame.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, makeupTexture);
            onPreDraw(programId);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            unbindFramebuffer();
            // The input frame goes to the blend pass as its input, and the drawn makeup as its
            // mask.
            blendProgram.setInputTexture(inputTexture);
            blendProgram.setMaskTexture(super.getOutputTexture());
            blendProgram.draw();
            outputTexture = blendProgram.getOutputTexture();
            firstFrame = false;
        } else if (firstFrame) {
            outputTexture = inputTexture;
        }
    }

    @Override
    public void release() {
        // Deletes the makeup texture loaded in init and releases the blend pass created in the
        // constructor.
        super.release();
        GLES20.glDeleteTextures(1, new int[]{makeupTexture}, 0);
        blendProgram.release();
    }
}
