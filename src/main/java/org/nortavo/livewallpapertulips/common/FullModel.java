package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;

/**
 * An indexed model in two GL buffers, loaded from a "-strides.bin" (vertices) and
 * "-indices.bin" (16-bit triangle indices) pair of assets.
 */
public class FullModel {
    private int bufferCoordsID;
    private int bufferIndecesID;
    private int numIndeces;

    /**
     * Loads path + "-strides.bin" and path + "-indices.bin" into model, or into a new model when
     * it is null, and returns it. numIndeces counts triangles.
     */
    public static FullModel loadModel(FullModel model, Context context, String path) {
        if (model == null) {
            model = new FullModel();
        }
        byte[] strides = GLLoader.readAsset(context, path + "-strides.bin");
        model.bufferCoordsID = GLLoader.createBufferObject(GLES20.GL_ARRAY_BUFFER,
                GLLoader.toDirectBuffer(strides, 0), strides.length);
        byte[] indices = GLLoader.readAsset(context, path + "-indices.bin");
        model.bufferIndecesID = GLLoader.createBufferObject(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                GLLoader.toDirectBuffer(indices, 0), indices.length);
        model.numIndeces = indices.length / 2 / 3;
        return model;
    }

    public int getBufferCoordsID() {
        return bufferCoordsID;
    }

    public int getBufferIndecesID() {
        return bufferIndecesID;
    }

    public int getNumIndeces() {
        return numIndeces;
    }
}
