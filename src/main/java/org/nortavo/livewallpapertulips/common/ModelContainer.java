package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * The floats of a model asset, in a direct buffer for client-side vertex arrays.
 */
public class ModelContainer {
    private final FloatBuffer buffer;

    public ModelContainer(Context context, String path) {
        buffer = GLLoader.toDirectBuffer(GLLoader.readAsset(context, path), 0).asFloatBuffer();
    }

    public FloatBuffer getBuffer() {
        return buffer;
    }
}
