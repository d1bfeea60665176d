/*
 * Abstract base for full-screen shader layers built on GlFilter. draw fixes the order of each
 * frame: canDraw, then rendering into the layer's framebuffer with the viewport cleared and sized
 * to width by height, then bound vertex attributes, the subclass's drawFrame, a GL error check and
 * cleanup. Because canDraw runs before the framebuffer is bound, subclasses use it to render
 * helper filters, while drawFrame only sets uniforms and textures and issues the draw call. Helper
 * methods load shader sources and bitmap textures, and return -1 when a texture cannot be made.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ResourceUtils;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.gl.GlFilter;
import cn.jalrevik.guang.utils.StringFormatUtils;

import java.io.File;
import java.nio.FloatBuffer;

public abstract class GlLayer extends GlFilter {

    /**
     * 图像顶点坐标
     */
    private float[] positionCoords = {
            -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f
    };
    /**
     * 对应于纹理图片的纹理采样坐标
     */
    private float[] texCoords = {
            0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f
    };
    /**
     * Built lazily from the arrays above. Corners run top-left, bottom-left, top-right,
     * bottom-right, so four vertices form a triangle-strip quad, and texture v is 1 at the top
     * edge.
     */
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private int positionLocation;
    private int texCoordLocation;

    public GlLayer(int width, int height) {
        super(width, height);
    }

    protected FloatBuffer getPositionBuffer() {
        if (positionBuffer == null) {
            positionBuffer = createFloatBuffer(positionCoords);
        }
        // Rewound on every call because glVertexAttribPointer reads from the buffer's current
        // position.
        positionBuffer.position(0);
        return positionBuffer;
    }

    protected FloatBuffer getTexCoordBuffer() {

        if (texCoordBuffer == null) {
            texCoordBuffer = createFloatBuffer(texCoords);
        }
        texCoordBuffer.position(0);
        return texCoordBuffer;
    }

    protected void setupViewport() {
        // Clears colour and depth of the framebuffer that draw has just bound.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glClearColor(0, 0, 0, 0);
        glViewport(0, 0, width, height);
        // The program must be in use before drawFrame sets uniforms, since glUniform calls apply
        // to the current program.
        glUseProgram(programId);
    }

    protected boolean canDraw() {
        return true;
    }

    @Override
    public void draw() {
        if (!canDraw()) {
            return;
        }
        // canDraw has already returned, so any rendering it did into other framebuffers is
        // finished before this layer's target is bound.
        bindFramebuffer();
        setupViewport();
        bindAttributes(programId);

        drawFrame();

        // The error is only logged; a nonzero value does not stop the layer or skip cleanup.
        int error = glGetError();
        if (error != 0) {
            Logger.logVerbose(CosplayPlayer.LOG_TAG, "Layer:[" + getClass().getSimpleName() + "] GL error:[" + error + "]");
        }
        disableAttributes();

        unbindFramebuffer();
    }

    protected abstract void drawFrame();

    protected String getPositionAttribName() {
        return "position";
    }

    protected String getTexCoordAttribName() {
        return "inputTextureCoordinate";
    }

    public void bindAttributes(int programId) {
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, getPositionBuffer());
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, getTexCoordBuffer());
    }

    @Override
    public void bindLocations(int programId) {
        // Names come from overridable getters. A name the shader lacks yields location -1.
        positionLocation = glGetAttribLocation(programId, getPositionAttribName());
        texCoordLocation = glGetAttribLocation(programId, getTexCoordAttribName());
    }

    private void disableAttributes() {
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
    }

    protected void loadModel(BaseModel model) {
        // A null model leaves both shaders unset.
        if (model != null) {
            setVertexShader(model.getVertexGLSL());
            setFragmentShader(model.getFragmentGLSL());
        }
    }

    protected void loadShaders(String resPath, String glslFileName) {

        if (TextUtils.isEmpty(resPath)) {
            return;
        }

        String fileName = resPath + File.separator + glslFileName;
        // The vertex shader is always the common raw resource, and the fragment shader is the
        // asset at resPath/glslFileName. nullToEmpty turns a failed read into an empty string
        // instead of null.
        String vertexSource = StringFormatUtils.nullToEmpty(ResourceUtils.readRawResource(JcnApplication.getAppContext(), R.raw.vertex_common));
        String fragmentSource = StringFormatUtils.nullToEmpty(FileUtils.readAssetText(fileName));

        setVertexShader(vertexSource);
        setFragmentShader(fragmentSource);
    }

    protected int loadTexture(String resPath, String fileName) {
        int texture = -1;
        // -1 means no texture. It is returned for an empty path or name, or when decoding yields
        // no bitmap.
        if (TextUtils.isEmpty(resPath) || TextUtils.isEmpty(fileName)) {
            return texture;
        }
        Bitmap bmp = ResourceUtils.decodeFileBitmap(resPath, fileName);
        if (bmp != null) {
            texture = FileUtils.loadBitmapTexture(bmp, -1, true);
        }
        return texture;
    }

    protected int loadAssetTexture(Context context, String folder, String fileName) {
        int texture = -1;
        if (TextUtils.isEmpty(folder) || TextUtils.isEmpty(fileName)) {
            return texture;
        }
        Bitmap bmp = ResourceUtils.decodeAssetBitmap(context, folder + File.separator + fileName);

        if (bmp != null) {
            texture = FileUtils.loadBitmapTexture(bmp, -1, true);
        }
        return texture;
    }
}
