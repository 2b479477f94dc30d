package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer drawing into a given texture, with a 16-bit depth
 * buffer of the same size.
 */
public class FrameBufferObject {
    private int textureHandle;
    private int width;
    private int height;
    private int framebufferHandle;

    /**
     * Creates the framebuffer and its depth buffer; the texture, width and height must be set.
     */
    public void createGLData() {
        int[] handle = new int[1];
        GLES20.glGenFramebuffers(1, handle, 0);
        framebufferHandle = handle[0];
        GLES20.glGenRenderbuffers(1, handle, 0);
        int depthbufferHandle = handle[0];

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthbufferHandle);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandle);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureHandle, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthbufferHandle);

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureHandle() {
        return textureHandle;
    }

    public void setTextureHandle(int textureHandle) {
        this.textureHandle = textureHandle;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFramebufferHandle() {
        return framebufferHandle;
    }
}
