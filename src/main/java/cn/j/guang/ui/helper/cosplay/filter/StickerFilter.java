/*
 * Overlays animated stickers on the frame, each placed by face landmarks or pinned to the screen.
 * For each sticker, draw advances its StickerPlayer, starts it when the matching face action is
 * reported, and draws a 4-vertex strip. The strip's fragment shader maps every screen pixel back
 * into the sticker frame using the uniforms that onPreDraw computes. Stickers are blended in list
 * order into the base framebuffer, and a second FrameBuffer stage combines that layer, as mask,
 * with the input texture. init must run before draw because it builds the players in sticker-list
 * order.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.elririo.ui.ResultCallback;
import cn.j.guang.ui.helper.render.output.RenderContext;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.gl.BaseFilter;
import cn.j.guang.ui.helper.cosplay.gl.FrameBuffer;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.StickerPlayer;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;
import cn.jalrevik.guang.ui.helper.cosplay.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class StickerFilter extends BaseFilter {
    private FrameBuffer frameBuffer;

    private FaceActionSource faceSource;// 人脸检测信息元
    private String resDir;// 材质的根目录
    private List<StickerModel> stickers;// 全部的贴纸
    private BitmapLoader stickerListener;
    private StickerModel currentSticker;// 当前贴纸
    /**
     * Anchor inside the sticker image, as a fraction of its width and height; the shader adds it
     * back after rotating and scaling.
     */
    private PointF alignVector = new PointF(0, 0);
    /**
     * Per-axis factor that turns a screen offset into a sticker texture offset.
     */
    private PointF scaleVector = new PointF(0, 0);
    /**
     * 2x2 rotation in column-major order, which is how glUniformMatrix2fv reads it with transpose
     * false.
     */
    private float[] rotateMatrix = new float[4];
    /**
     * Screen point where the anchor lands, as a fraction of render width and height.
     */
    private PointF locateVector = new PointF(0, 0); // 由对齐点的序号得到的锁定点
    /**
     * One player per sticker, at the same index as in stickers.
     */
    private List<StickerPlayer> stickerRenderers = new ArrayList<>();// 贴纸渲染器集合
    /**
     * Current frame's landmarks in render pixels; null when no face is found.
     */
    private PointF[] alignPoints;// 与贴纸对齐的关键点
    private ResultCallback renderCallback;

    public StickerFilter(List<StickerModel> stickers, FaceActionSource faceSource, String resDir, int renderWidth, int renderHeight) {
        this(stickers, faceSource, resDir, renderWidth, renderHeight, null, null);
    }

    public StickerFilter(List<StickerModel> stickers, FaceActionSource faceSource, String resDir, int renderWidth, int renderHeight,
                         BitmapLoader listener, ResultCallback renderCallback) {
        // Uses the shader below, so bindLocations can find its extra uniforms.
        super(DEFAULT_VERTEX_SHADER, fragmentShader, renderWidth, renderHeight);
        frameBuffer = new FrameBuffer(renderWidth, renderHeight);

        this.faceSource = faceSource;
        this.resDir = resDir;
        this.stickers = stickers;
        this.stickerListener = listener;
        this.renderCallback = renderCallback;
    }

    @Override
    public void init(GlThread glThread, RenderContext renderContext, boolean useLocalVert) {
        super.init(glThread, renderContext, useLocalVert);
        frameBuffer.init(glThread, null, true);

        List<StickerModel> stickers = this.stickers;
        int size = stickers.size();
        for (int i = 0; i < size; i++) {
            StickerModel sticker = stickers.get(i);
            StickerPlayer renderer = new StickerPlayer(getGlThread(), resDir, sticker);
            stickerRenderers.add(renderer);

            // Type 2 starts playing at once; types 0 and 3 wait for face actions in draw.
            if (sticker.triggerType == 2) {
                renderer.start();
            }
        }
    }


    private boolean flagBit4 = false;
    private boolean flagBit32 = false;
    private boolean flagBit2 = false;

    @Override
    public void bindLocations(int pointer) {
        super.bindLocations(pointer);

        // These names must match the uniforms in fragmentShader; a name that is missing gets
        // location -1, and GL ignores uniform calls made with -1.
        alignLoc = GLES20.glGetUniformLocation(pointer, "align");
        scaleLoc = GLES20.glGetUniformLocation(pointer, "scale");
        rotateLoc = GLES20.glGetUniformLocation(pointer, "rotate");
        locateLoc = GLES20.glGetUniformLocation(pointer, "locate");
        winSizeLoc = GLES20.glGetUniformLocation(pointer, "win_size");
    }

    private int alignLoc;
    private int scaleLoc;
    private int rotateLoc;
    private int locateLoc;
    private int winSizeLoc;

    private void readFlagBit4() {
        // Action 4 starts stickers of trigger type 0, and action 32 starts type 3.
        flagBit4 = faceSource.hasFaceAction(4);
    }

    public void readFlagBit32() {
        flagBit32 = faceSource.hasFaceAction(32);
    }

    public void readFlagBit2() {
        flagBit2 = faceSource.hasFaceAction(2);
    }

    private void computeAlignedTransform() {// 按照对齐的关键点的坐标进行处理
        // With no landmarks, the vectors keep the values last computed.
        if (alignPoints == null) {
            return;
        }
        // Anchor as a fraction of sticker size: alignX 100 with width 200 gives 0.5; halving
        // divides both values, so the ratio does not change.
        float alignXRatio = scaledAlignX(currentSticker) / scaledWidth(currentSticker);
        float alignYRatio = scaledAlignY(currentSticker) / scaledHeight(currentSticker);
        int[] alignIndexes = currentSticker.alignIndexLst;// 对齐关键点的序号
        float locateX;
        float locateY;
        // One index puts the anchor on that landmark, two put it on their midpoint, and any other
        // count places it at the anchor ratio as a screen fraction.
        if (alignIndexes.length == 1) {// 使用一个关键点定位
            PointF point = alignPoints[alignIndexes[0]];
            locateX = toRenderX(point) / width;
            locateY = toRenderY(point) / height;
        } else if (alignIndexes.length == 2) {// 使用两个关键点定位
            PointF pointA = alignPoints[alignIndexes[0]];
            PointF pointB = alignPoints[alignIndexes[1]];
            locateX = (toRenderX(pointA) + toRenderX(pointB)) / 2.0f / width;
            locateY = (toRenderY(pointA) + toRenderY(pointB)) / 2.0f / height;
        } else {
            locateX = alignXRatio;
            locateY = alignYRatio;
        }
        locateVector.set(locateX, locateY);
        alignVector.set(alignXRatio, alignYRatio);

        PointF pointA = alignPoints[currentSticker.leftIndex];// 左旋转点
        PointF pointB = alignPoints[currentSticker.rightIndex];//右旋转点
        float rotate = angleBetween(pointA, pointB);
        rotateMatrix[0] = (float) Math.cos(rotate);
        rotateMatrix[1] = (float) Math.sin(rotate);
        rotateMatrix[2] = -rotateMatrix[1];
        rotateMatrix[3] = rotateMatrix[0];
        // Scale comes from scaleWidth over the landmark distance: scaleWidth 200 with a distance
        // of 100 gives 2, so at width 720 with a 360-wide sticker scaleVector.x = 4 and the
        // sticker draws 360 / 2 = 180 pixels wide.
        float scaleX = (float) (scaledScaleWidth() / distanceBetween(pointA, pointB));
        scaleVector.x = width * scaleX / scaledWidth(currentSticker);
        scaleVector.y = height * scaleX / scaledHeight(currentSticker);
    }

    private void computeVerticalTransform() {// 按照贴纸的定义计算旋转, 缩放, 定位
        // ratio = (sticker width / render width) / (sticker height / render height).
        float ratio = scaledWidth(currentSticker) / width / (scaledHeight(currentSticker) / height);
        // The sticker spans the full width and its height is divided by ratio to keep its aspect:
        // at 720x1280, a 360x180 sticker draws 360 pixels tall.
        if (currentSticker.showTop == 0) {// 显示在底部
            locateVector.set(0, 1);
            alignVector.set(0, 1);
            scaleVector.set(1, ratio);
        } else if (currentSticker.showTop == 1) {// 显示在顶部
            locateVector.set(0, 0);
            alignVector.set(0, 0);
            scaleVector.set(1, ratio);
        } else {// 显示在全屏
            locateVector.set(0, 0);
            alignVector.set(0, 0);
            scaleVector.set(1, 1);
        }
        rotateMatrix[0] = 1;
        rotateMatrix[1] = 0;
        rotateMatrix[2] = 0;
        rotateMatrix[3] = 1;
    }

    private float angleBetween(PointF pointL, PointF pointR) {
        // atan2(dx, dy) minus π/2: a right point 100 pixels to the right at the same height gives
        // atan2(100, 0) = π/2, which means no rotation.
        return (float) (Math.atan2(toRenderX(pointR) - toRenderX(pointL), toRenderY(pointR) - toRenderY(pointL)) - Math.PI / 2);
    }

    private float distanceBetween(PointF pointL, PointF pointR) {
        float dx = toRenderX(pointL) - toRenderX(pointR);
        float dy = toRenderY(pointL) - toRenderY(pointR);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void onPreDraw(int pointer) {// 根据关键点来进行旋转缩放等操作
        // Types other than "D" and "V" get only the base setup, and the uniforms keep whatever
        // values were last set on the program.
        if ("D".equalsIgnoreCase(currentSticker.type)) {
            computeAlignedTransform();
        } else if ("V".equalsIgnoreCase(currentSticker.type)) {
            computeVerticalTransform();
        } else {
            super.onPreDraw(pointer);
            return;
        }
        super.onPreDraw(pointer);
        GLES20.glUniform2f(alignLoc, alignVector.x, alignVector.y);
        GLES20.glUniform2f(scaleLoc, scaleVector.x, scaleVector.y);
        GLES20.glUniform2f(winSizeLoc, width, height);
        GLES20.glUniformMatrix2fv(rotateLoc, 1, false, rotateMatrix, 0);
        GLES20.glUniform2f(locateLoc, locateVector.x, locateVector.y);
    }

    /**
     * When isHalved is true, landmark and sticker pixel values are halved alike, while width and
     * height stay unchanged.
     */
    private float toRenderX(PointF point) {
        return isHalved() ? point.x / 2.0f : point.x;
    }

    private float toRenderY(PointF point) {
        return isHalved() ? point.y / 2.0f : point.y;
    }

    private float scaledAlignX(StickerModel sticker) {
        return isHalved() ? sticker.alignX / 2.0f : sticker.alignX;
    }

    private float scaledAlignY(StickerModel sticker) {
        return isHalved() ? sticker.alignY / 2.0f : sticker.alignY;
    }

    private float scaledHeight(StickerModel sticker) {
        return isHalved() ? sticker.height / 2.0f : sticker.height;
    }

    private float scaledWidth(StickerModel sticker) {
        return isHalved() ? sticker.width / 2.0f : sticker.width;
    }

    private double scaledScaleWidth() {
        return isHalved() ? currentSticker.scaleWidth / 2.0 : currentSticker.scaleWidth;
    }

    private int outputTexture;

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    boolean needsRefresh = true;

    @Override
    public void draw() {
        if (needsRefresh) {
            outputTexture = super.getOutputTexture();
        }

        alignPoints = faceSource.getFacePoints();// 人脸关键点
        // No face: the input passes through, and the next frame with a face starts fresh.
        if (alignPoints == null) {
            outputTexture = inputTexture;
            needsRefresh = true;
            return;
        }

        if (isVisible()) {
            readFlagBit4();
            readFlagBit32();
            readFlagBit2();

            // Premultiplied-alpha blending: each sticker covers earlier ones according to its
            // alpha, so list order is drawing order.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            bindFramebuffer();
            // Clears to transparent so the layer holds only the stickers.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            List<StickerModel> stickers = this.stickers;
            int size = stickers.size();
            for (int i = 0; i < size; i++) {
                currentSticker = stickers.get(i);
                // Relies on init having filled stickerRenderers in the same order as stickers.
                StickerPlayer renderer = stickerRenderers.get(i);
                renderer.updateFrame();

                if (currentSticker.triggerType == 0) {
                    if (flagBit4) {
                        renderer.start();
                    }
                } else if (currentSticker.triggerType == 3) {
                    if (flagBit32) {
                        renderer.start();
                    }
                }
                GLES20.glViewport(0, 0, width, height);
                GLES20.glUseProgram(programId);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Binds the current frame texture of this sticker's player.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.getTexture());
                onPreDraw(programId);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
            unbindFramebuffer();

            // Blending is turned off before the second stage draws.
            GLES20.glDisable(GLES20.GL_BLEND);
            frameBuffer.setInputTexture(inputTexture);
            frameBuffer.setMaskTexture(super.getOutputTexture());
            frameBuffer.draw();

            outputTexture = frameBuffer.getOutputTexture();
            needsRefresh = false;
        } else {
            // Hidden: the input passes through on every such frame, even after a composite.
            outputTexture = inputTexture;
        }
    }

    @Override
    public void release() {
        super.release();
        frameBuffer.release();

        // Destroys each player built in init.
        for (int i = 0, size = stickerRenderers.size(); i < size; i++) {
            stickerRenderers.get(i).destroy();
        }
    }

    /**
     * The sampled point is align + scale * (rotate * (p * win_size - locate * win_size)) /
     * win_size, where p is the screen point with a top-left origin. With locate equal to align, no
     * rotation and scale (1,1), each pixel samples the same fraction of the sticker, so the anchor
     * pixel shows the sticker's anchor.
     */
    protected static String fragmentShader
            = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" + // 2D纹理的采样器
            "uniform vec2 align;\n" +
            "uniform vec2 scale;\n" +
            "uniform mat2 rotate;\n" +
            "uniform vec2 locate;\n" +
            "uniform vec2 win_size;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            //贴纸显示, 逆向操作.在最终成像画面(0,0)到(1,1)范围中，找每一个像素的旋转
            //前坐标转换成为贴纸图片中的像素坐标，得到最终成像的像素颜色
            //先固定最终画面的坐标系（左上角为原点，最右下角为1,1），再乘以不断变化的旋转矩阵，不断寻找旋转后的新的坐标系对应于固定坐标系的位置
            "    vec2 temp = vec2(textureCoordinate.x,1.0 - textureCoordinate.y);\n" + //从右下角的坐标原点变换到左上角
            "    temp = vec2(temp.x*win_size.x, temp.y*win_size.y);\n" + //从新的坐标系中得到实际的渲染画面上的像素坐标
            "    temp = temp - locate*win_size;\n" +//旋转之前, 此时的坐标系是当前对齐点的坐标值为(0，0)
            "    temp = rotate * temp;\n" + //旋转
            "    temp = scale * temp;\n" + //缩放
            "    temp = temp + align*win_size;\n" + //把围绕它的定位点的坐标系变换会原始坐标系
            "    temp = vec2(temp.x/win_size.x, temp.y/win_size.y);\n" + //像素坐标变换成为(0,1),(0,1)范围内的坐标
            "    gl_FragColor = texture2D(inputImageTexture, temp);\n" +
            " }";

}
