/*
 * Holds one texture binding for GL drawing: the texture unit, texture id and a handle, each set by
 * the caller.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.opengl.GLES20;

public class TTFrame {

    /**
     * Defaults to GL_TEXTURE0, the first texture unit, until a caller picks another.
     */
    private int glTextureOrder = GLES20.GL_TEXTURE0;
    private int textureId;
    private int textureHandle;

    public int getGlTextureOrder() {
        return glTextureOrder;
    }

    public void setGlTextureOrder(int glTextureOrder) {
        this.glTextureOrder = glTextureOrder;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureHandle() {
        return textureHandle;
    }

    public void setTextureHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }
}
