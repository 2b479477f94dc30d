package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates GL objects from the app's assets, and render-target textures kept by name.
 */
public class GLLoader {
    private final Map<String, Integer> namedTextures = new HashMap<String, Integer>();

    /**
     * Gives the empty RGBA texture of this name, creating it at this size (any size: a render
     * target need not be a power of two) unless the cache already holds it.
     */
    public int createNPOTTexture(String name, int width, int height, boolean bRepeat) {
        Integer cached = namedTextures.get(name);
        if (cached != null) {
            return cached;
        }
        int texture = createTexture(bRepeat);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        namedTextures.put(name, texture);
        return texture;
    }

    /**
     * Forgets the named textures, so the next request creates them anew (after the GL context or
     * the surface size changed). The textures themselves stay.
     */
    public void clearCache() {
        namedTextures.clear();
    }

    /**
     * Generates a texture, binds it and sets linear filtering, with repeating or clamped wrap.
     */
    static int createTexture(boolean bRepeat) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        int wrap = bRepeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        return textures[0];
    }

    static byte[] readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Could not read asset " + path, e);
        }
    }

    /**
     * Copies bytes from offset on into a direct buffer in the platform's byte order, which is the
     * order GL reads them in.
     */
    static ByteBuffer toDirectBuffer(byte[] data, int offset) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length - offset).order(ByteOrder.nativeOrder());
        buffer.put(data, offset, data.length - offset);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Uploads the buffer into a new GL buffer object for target and returns its handle.
     */
    static int createBufferObject(int target, Buffer data, int bytes) {
        int[] handle = new int[1];
        GLES20.glGenBuffers(1, handle, 0);
        GLES20.glBindBuffer(target, handle[0]);
        GLES20.glBufferData(target, bytes, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
        return handle[0];
    }
}
