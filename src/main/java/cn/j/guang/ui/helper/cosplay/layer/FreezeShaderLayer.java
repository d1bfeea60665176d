/*
 * Full-screen quad layer that runs the shared common vertex shader with the freeze fragment shader
 * from raw resources; it binds no textures or uniforms of its own, so its output comes from the
 * shader alone.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import static android.opengl.GLES20.*;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ResourceUtils;

public class FreezeShaderLayer extends GlLayer {

    public FreezeShaderLayer(int width, int height) {
        super(width, height);
        loadFreezeShaders();
    }

    private void loadFreezeShaders() {
        setVertexShader(ResourceUtils.readRawResource(JcnApplication.getAppContext(), R.raw.vertex_common));
        setFragmentShader(ResourceUtils.readRawResource(JcnApplication.getAppContext(), R.raw.fragment_freeze));
    }

    @Override
    protected void drawFrame() {
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
