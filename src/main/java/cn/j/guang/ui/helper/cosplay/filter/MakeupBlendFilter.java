/*
 * Warps the live camera face into a makeup resource's fixed face layout and lays the resource's
 * image over it. The mesh geometry is the resource's face points plus sixteen added points, fixed
 * at construction. Each frame, updateTexCoords aligns those points to the live landmarks through a
 * three-point affine transform, so the mesh samples the input frame at the matching spots. draw
 * renders that mesh into this filter's framebuffer, then a second FrameBuffer pass combines the
 * result with the mask image loaded in init.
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
 * 通过点贴图
 */
public class MakeupBlendFilter extends BaseFilter {

    protected static String vertexShader = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    /**
     * blendNormal receives the second sampler's colour (read with y flipped) as c1 and keeps it in
     * full. The first sampler's colour is added only where c1 leaves room, weighted by its own
     * alpha: c1.a = 1 gives c1, and c1.a = 0 gives c1 + c2 * c2.a.
     */
    protected static String fragmentShader = "" +
            "precision lowp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "vec4 blendNormal(vec4 c1, vec4 c2)\n" +
            "   {\n" +
            "       vec4 outputColor;\n" +
            "       outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
            "       outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
            "       outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
            "       outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
            "       return outputColor;\n" +
            "   } \n" +
            " void main()\n" +
            " {\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 textureColor2 = texture2D(inputImageTexture2, vec2(textureCoordinate2.x,1.0-textureCoordinate2.y));\n" +
            "    gl_FragColor = blendNormal(textureColor2,textureColor);\n" +
            " }";
    private int maskTexture = -1;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] texCoords;
    private short[] indices;
    private int outputTexture;
    private FaceActionSource faceSource;
    PointF[] landmarks;
    /**
     * True until a blended frame has been drawn, and set again whenever the face is lost. It
     * decides what draw returns while the filter is hidden.
     */
    private boolean firstFrame = true;
    private FrameBuffer blendProgram;
    private ShortBuffer indexBuffer;
    private MakeupModel makeupModel;
    /**
     * Resource points in 0..1 plus the sixteen added points fix the mesh geometry.
     * scaledFacePoints holds the same points in model pixels for the affine fit.
     */
    private float[] resFacePoints;
    private float[] scaledFacePoints;
    private MakeupModel.MakeupRes makeupRes;

    /**
     * Only the first entry of model.triangles is used: its vertex indexes become the triangle list
     * and its face points the fixed mesh.
     */
    public MakeupBlendFilter(MakeupModel model, FaceActionSource source, int width, int height) {
        super(width, height);
        blendProgram = new FrameBuffer(vertexShader, fragmentShader, width, height);
        makeupModel = model;
        makeupRes = model.triangles.get(0);

        indices = makeupRes.vertexIndexes;
        indexBuffer = createShortBuffer(indices);
        resFacePoints = addMirrorPoints(makeupRes.resFacePoints);
        scaledFacePoints = scalePoints(resFacePoints, model.width, model.height);
        faceSource = source;
    }


    @Override
    public void init(GlThread thread, RenderContext context, boolean isOutputFilter) {
        super.init(thread, context, isOutputFilter);
        blendProgram.init(thread, null, true);
        // 加载贴图
        File file = new File(makeupModel.resDir, makeupModel.foldername + "/" + makeupRes.res);
        // decodeFile returns null when the file is missing or not a decodable image, and that
        // result goes straight to loadTexture.
        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
        maskTexture = FileUtils.loadTexture(b, maskTexture, true);
    }

    /**
     * Maps each 0..1 point to clip space, flipping y first: x becomes f*2-1 and y becomes
     * (1-f)*2-1, so (0.25, 0.25) becomes (-0.5, 0.5). The geometry is built from the fixed
     * resource points, so it never follows the live face.
     */
    @Override
    public FloatBuffer buildVertexBuffer() {
        float[] vertices = new float[resFacePoints.length];
        for (int i = 0; i < resFacePoints.length; i++) {
            float f = resFacePoints[i];
            if (i % 2 != 0) {
                f = 1.0f - f;
            }
            vertices[i] = f * 2f - 1;
        }
        vertexBuffer = createFloatBuffer(vertices);
        return vertexBuffer;
    }

    @Override
    public FloatBuffer buildTexCoordBuffer() {
        texCoordBuffer = createFloatBuffer(texCoords);
        texCoordBuffer.position(0);
        return texCoordBuffer;
    }

    /**
     * Expects 212 floats (106 x,y pairs), because the sixteen new points go at fixed indices 212
     * to 243, right after the input. Point 109 is point 49 plus three times the 43-to-49 offset.
     * Point 113 is point 43 plus four times the reverse offset. Points 107 and 111 extend points 1
     * and 31 by their offset from 43, and the other four combine those offsets. For example, with
     * p43 = (0.5, 0.5) and p49 = (0.5, 0.6), p109 is (0.5, 0.9) and p113 is (0.5, 0.1).
     */
    public float[] addMirrorPoints(float[] points) {
        int num = 16;
        float[] newPoints = new float[points.length + num * 2];
        System.arraycopy(points, 0, newPoints, 0, points.length);
        newPoints[218] = newPoints[98] + (newPoints[98] - newPoints[86]) * 3;
        newPoints[219] = newPoints[99] + (newPoints[99] - newPoints[87]) * 3;
        newPoints[226] = newPoints[86] + (newPoints[86] - newPoints[98]) * 4;
        newPoints[227] = newPoints[87] + (newPoints[87] - newPoints[99]) * 4;
        newPoints[214] = newPoints[2] + (newPoints[2] - newPoints[86]);
        newPoints[215] = newPoints[3] + (newPoints[3] - newPoints[87]);
        newPoints[222] = newPoints[62] + (newPoints[62] - newPoints[86]);
        newPoints[223] = newPoints[63] + (newPoints[63] - newPoints[87]);
        newPoints[212] = newPoints[226] + (newPoints[214] - newPoints[86]);
        newPoints[213] = newPoints[215] + (newPoints[227] - newPoints[87]);
        newPoints[224] = newPoints[226] + (newPoints[222] - newPoints[86]);
        newPoints[225] = newPoints[223] + (newPoints[227] - newPoints[87]);
        newPoints[216] = newPoints[218] + (newPoints[214] - newPoints[86]);
        newPoints[217] = newPoints[215] + (newPoints[219] - newPoints[87]);
        newPoints[220] = newPoints[218] + (newPoints[222] - newPoints[86]);
        newPoints[221] = newPoints[223] + (newPoints[219] - newPoints[87]);

        // The last eight points are fixed on the unit square's border. They run through corners
        // and edge midpoints from (0,0) via (0,1), (1,1) and (1,0) to (0.5,0), so the mesh reaches
        // the frame's edges.
        newPoints[228] = 0f;
        newPoints[229] = 0f;
        newPoints[230] = 0f;
        newPoints[231] = 0.5f;
        newPoints[232] = 0f;
        newPoints[233] = 1f;
        newPoints[234] = 0.5f;
        newPoints[235] = 1f;
        newPoints[236] = 1f;
        newPoints[237] = 1f;
        newPoints[238] = 1f;
        newPoints[239] = 0.5f;
        newPoints[240] = 1f;
        newPoints[241] = 0f;
        newPoints[242] = 0.5f;
        newPoints[243] = 0f;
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
        int num = 16;
        // Sized landmarks.length*2 + 32. The fixed writes up to index 243 and the 122-point flip
        // below need at least 106 landmarks.
        texCoords = new float[landmarks.length * 2 + num * 2];
        float[] fromPoint = new float[6];
        // Points 74, 77 and 98 of the resource (floats 148, 154 and 196), in model pixels, are
        // paired with the same-numbered live landmarks to fit the transform.
        fromPoint[0] = scaledFacePoints[148];
        fromPoint[1] = scaledFacePoints[149];
        fromPoint[2] = scaledFacePoints[154];
        fromPoint[3] = scaledFacePoints[155];
        fromPoint[4] = scaledFacePoints[196];
        fromPoint[5] = scaledFacePoints[197];
        float[] toPoint = new float[6];
        toPoint[0] = landmarks[74].x;
        toPoint[1] = landmarks[74].y;
        toPoint[2] = landmarks[77].x;
        toPoint[3] = landmarks[77].y;
        toPoint[4] = landmarks[98].x;
        toPoint[5] = landmarks[98].y;
        // The six returned values are used as a row-major 2x3 matrix: x' = m0*x + m1*y + m2 and y'
        // = m3*x + m4*y + m5.
        float[] matrix = Myjni.GlbGetAffineTransformNew(fromPoint, toPoint);
        // Each resource point, carried into frame pixels, is divided by this filter's width and
        // height. This gives 0..1 when the landmarks share that pixel space; for example, x' = 360
        // with width 720 gives 0.5.
        for (int i = 0; i < landmarks.length; i++) {
            PointF point = new PointF(scaledFacePoints[i * 2], scaledFacePoints[i * 2 + 1]);
            float vx = matrix[0] * point.x + matrix[1] * point.y + matrix[2];
            float vy = matrix[3] * point.x + matrix[4] * point.y + matrix[5];
            texCoords[i * 2] = vx / width;
            texCoords[i * 2 + 1] = vy / height;
        }
        // The added points are rebuilt from the transformed points with the same formulas as
        // addMirrorPoints, in texture space and before the y flip.
        texCoords[218] = texCoords[98] + (texCoords[98] - texCoords[86]) * 3;
        texCoords[219] = texCoords[99] + (texCoords[99] - texCoords[87]) * 3;
        texCoords[226] = texCoords[86] + (texCoords[86] - texCoords[98]) * 4;
        texCoords[227] = texCoords[87] + (texCoords[87] - texCoords[99]) * 4;
        texCoords[214] = texCoords[2] + (texCoords[2] - texCoords[86]);
        texCoords[215] = texCoords[3] + (texCoords[3] - texCoords[87]);
        texCoords[222] = texCoords[62] + (texCoords[62] - texCoords[86]);
        texCoords[223] = texCoords[63] + (texCoords[63] - texCoords[87]);
        texCoords[212] = texCoords[226] + (texCoords[214] - texCoords[86]);
        texCoords[213] = texCoords[215] + (texCoords[227] - texCoords[87]);
        texCoords[224] = texCoords[226] + (texCoords[222] - texCoords[86]);
        texCoords[225] = texCoords[223] + (texCoords[227] - texCoords[87]);
        texCoords[216] = texCoords[218] + (texCoords[214] - texCoords[86]);
        texCoords[217] = texCoords[215] + (texCoords[219] - texCoords[87]);
        texCoords[220] = texCoords[218] + (texCoords[222] - texCoords[86]);
        texCoords[221] = texCoords[223] + (texCoords[219] - texCoords[87]);

        texCoords[228] = 0f;
        texCoords[229] = 0f;
        texCoords[230] = 0f;
        texCoords[231] = 0.5f;
        texCoords[232] = 0f;
        texCoords[233] = 1f;
        texCoords[234] = 0.5f;
        texCoords[235] = 1f;
        texCoords[236] = 1f;
        texCoords[237] = 1f;
        texCoords[238] = 1f;
        texCoords[239] = 0.5f;
        texCoords[240] = 1f;
        texCoords[241] = 0f;
        texCoords[242] = 0.5f;
        texCoords[243] = 0f;
        // Flips y for all 122 points (0.2 becomes 0.8), mirroring the flip buildVertexBuffer
        // applies to the geometry.
        for (int i = 0; i < 106 + num; i++) {
            texCoords[i * 2 + 1] = 1.0f - texCoords[i * 2 + 1];
        }
    }

    /**
     * Walks 122 points, so points needs at least 244 floats.
     */
    private float[] scalePoints(float[] points, int width, int height) {
        float[] scaledPoints = new float[points.length];
        for (int i = 0; i < 122; i++) {
            scaledPoints[i * 2] = points[i * 2] * width;
            scaledPoints[i * 2 + 1] = points[i * 2 + 1] * height;
        }
        return scaledPoints;
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    /**
     * The first frame after construction, or after a face loss, starts from the base framebuffer
     * texture. After that, a missing face passes the input through and re-arms firstFrame, and a
     * visible face renders and blends. A hidden filter passes the input through only if nothing
     * has been blended since; otherwise it keeps returning the last blended texture.
     */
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
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
            onPreDraw(programId);
            // The triangles index the 122 mesh points with the resource's vertex indexes, leaving
            // the input frame warped into the resource layout in the base framebuffer.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            unbindFramebuffer();
            blendProgram.setInputTexture(super.getOutputTexture());
            blendProgram.setMaskTexture(maskTexture);
            blendProgram.draw();
            outputTexture = blendProgram.getOutputTexture();
            firstFrame = false;
        } else if (firstFrame) {
            outputTexture = inputTexture;
        }
    }

    @Override
    public void release() {
        super.release();
        GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        blendProgram.release();
    }
}
