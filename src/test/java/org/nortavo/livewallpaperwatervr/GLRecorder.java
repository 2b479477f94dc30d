/*
 * Robolectric shadows that turn a few GLES20 and GLUtils calls into recorders: each call stores
 * its arguments in one of the static fields, which tests read after driving a renderer. The fields
 * are static and nothing here resets them, so they carry over between tests, and a test that
 * checks a counter sets it itself first.
 */
package org.nortavo.livewallpaperwatervr;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Keeps what the GL calls that tests look at were given; Robolectric's GL does nothing.
 */
public class GLRecorder {
    /**
     * Counts glDrawArrays calls; it only grows, so a test zeroes it before the frame it measures.
     */
    public static int drawArrays;
    /**
     * x, y, width and height of the latest glViewport call; each call replaces the whole array.
     */
    public static int[] viewport = new int[4];
    /**
     * Width, height and byte size of the latest compressed texture upload.
     */
    public static int[] compressedTexture = new int[3];
    public static int wrapS;
    public static Bitmap bitmap;
    public static List<String> names = new ArrayList<String>();

    @Implements(GLES20.class)
    public static class GLES extends ShadowGLES20 {
        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Both lookups answer location 0 so shader setup goes on; names keeps every name asked
            // for, in order, duplicates included.
            names.add(name);
            return 0;
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            names.add(name);
            return 0;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            drawArrays++;
        }

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewport = new int[] { x, y, width, height };
        }

        @Implementation
        protected static void glCompressedTexImage2D(int target, int level, int format, int width,
                int height, int border, int size, Buffer data) {
            compressedTexture = new int[] { width, height, size };
        }

        @Implementation
        protected static void glTexParameteri(int target, int name, int value) {
            // Only the S wrap mode is kept; every other parameter is dropped.
            if (name == GLES20.GL_TEXTURE_WRAP_S) {
                wrapS = value;
            }
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap image, int border) {
            // Holds the reference to the last Bitmap uploaded.
            bitmap = image;
        }
    }
}
