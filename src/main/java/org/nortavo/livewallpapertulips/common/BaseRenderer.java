package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Frame loop and GL helpers shared by the wallpaper renderers. onSurfaceCreated creates the
 * shaders, models, textures and GL data through the hooks; onDrawFrame draws through drawObjects.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    public static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;

    protected final String TAG = getClass().getSimpleName();

    protected Context mContext;
    protected IWallpaper mWallpaper;
    protected Resources mResources;
    protected boolean bVRMode = false;
    protected boolean bDebug = false;
    // Sky textures are taken as PVRTC data only where a renderer sets this.
    protected boolean bPVRTC = false;
    private boolean bES3 = false;

    protected float xOffset = 0.5f;
    protected float yOffset = 0.5f;
    protected float angleYaw;
    protected int rotationDirection = 1;
    // Time of the end of the previous frame, in ms.
    protected long lastFrameTime;
    protected long cameraTimer;
    protected long frameCount;

    protected float[] mMMatrix = new float[16];
    protected float[] mVMatrix = new float[16];
    protected float[] mMVPMatrix = new float[16];
    protected float[] mProjMatrix = new float[16];
    protected float[] mOrthoMatrix = new float[16];
    private final float[] mTempRotateMatrix = new float[32];

    // Full-screen quad in the ortho matrix's -1..1 space: x, y, z, u, v per vertex, a strip.
    protected FloatBuffer mTriangleVerticesVignette;
    protected int mVignetteTextureID;
    protected int mSphereTextureID;

    private final GLLoader mGLLoader = new GLLoader();

    public BaseRenderer(Context context, IWallpaper wallpaper) {
        mContext = context;
        mWallpaper = wallpaper;
    }

    protected abstract void createShaders();

    protected void loadModels() {
        float[] quad = {
                -1f, -1f, 0f, 0f, 1f,
                1f, -1f, 0f, 1f, 1f,
                -1f, 1f, 0f, 0f, 0f,
                1f, 1f, 0f, 1f, 0f };
        mTriangleVerticesVignette = ByteBuffer.allocateDirect(quad.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVerticesVignette.put(quad);
        ((Buffer) mTriangleVerticesVignette).position(0);
    }

    protected abstract void loadTextures();

    protected void loadGLData() {
    }

    public abstract void drawObjects();

    protected abstract void initFOV(int width, int height);

    public abstract void setViewport(ViewportMode mode);

    public abstract void setViewport(ViewportMode mode, boolean directDraw);

    protected abstract void drawVignette();

    protected abstract void unbindBuffers();

    public abstract void freeGLResources();

    public abstract void setFisheye(boolean bFisheye);

    public abstract void setFisheyeQuality(float fisheyeQuality);

    public abstract void setPerformActualDraw(boolean bActualDraw);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the objects made before.
        mGLLoader.clearCache();
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        bES3 = version != null && version.startsWith("OpenGL ES 3");

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        createShaders();
        loadModels();
        loadTextures();
        loadGLData();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(mOrthoMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f);
        initFOV(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawObjects();
        frameCount++;
        lastFrameTime = System.currentTimeMillis();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setVRMode(boolean bVRMode) {
        this.bVRMode = bVRMode;
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public long getFrameCount() {
        return frameCount;
    }

    /**
     * True when the current context is OpenGL ES 3 (known from onSurfaceCreated on).
     */
    protected boolean isES3() {
        return bES3;
    }

    public GLLoader getGLLoader() {
        return mGLLoader;
    }

    protected void clearCache() {
        mGLLoader.clearCache();
    }

    protected int loadTexture(String path) {
        return loadTexture(path, false);
    }

    /**
     * Loads an image asset into a new texture; it repeats unless clamp is true.
     */
    protected int loadTexture(String path, Boolean clamp) {
        byte[] data = GLLoader.readAsset(mContext, path);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int texture = GLLoader.createTexture(!clamp);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return texture;
    }

    protected int loadETC1Texture(String path) {
        return loadETC1Texture(path, false);
    }

    /**
     * Loads a .pkm (ETC1) asset into a new texture, or an image when the path ends in .png; it
     * repeats unless clamp is true.
     */
    protected int loadETC1Texture(String path, Boolean clamp) {
        if (path.endsWith(".png")) {
            return loadTexture(path, clamp);
        }
        byte[] data = GLLoader.readAsset(mContext, path);
        // The 16-byte PKM header: "PKM 10", the format, then the padded width and height,
        // big-endian.
        ByteBuffer header = ByteBuffer.wrap(data, 0, ETC1.ETC_PKM_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        int width = header.getShort(8) & 0xffff;
        int height = header.getShort(10) & 0xffff;
        int texture = GLLoader.createTexture(!clamp);
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0,
                data.length - ETC1.ETC_PKM_HEADER_SIZE, GLLoader.toDirectBuffer(data, ETC1.ETC_PKM_HEADER_SIZE));
        checkGlError("glCompressedTexImage2D " + path);
        return texture;
    }

    /**
     * Loads raw compressed data of the given GL format and size into a new texture.
     */
    protected int loadPVRTCTexture(String path, int format, int width, int height) {
        byte[] data = GLLoader.readAsset(mContext, path);
        int texture = GLLoader.createTexture(true);
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0,
                data.length, GLLoader.toDirectBuffer(data, 0));
        checkGlError("glCompressedTexImage2D " + path);
        return texture;
    }

    protected void unloadTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] { texture }, 0);
    }

    /**
     * Uploads an asset into a new buffer object for target: result[0] gets the handle and
     * result[1] the size in bytes.
     */
    protected void loadResourceToBuffer(int target, String path, int[] result) {
        byte[] data = GLLoader.readAsset(mContext, path);
        result[0] = GLLoader.createBufferObject(target, GLLoader.toDirectBuffer(data, 0), data.length);
        result[1] = data.length;
    }

    /**
     * Uploads the index buffer 0, 1, 2, ... for that many triangles of consecutive vertices:
     * result[0] gets the handle and result[1] the size in bytes.
     */
    protected void fillBuffer(int target, int triangles, int[] result) {
        int count = triangles * 3;
        ShortBuffer indices = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < count; i++) {
            indices.put((short) i);
        }
        ((Buffer) indices).position(0);
        result[0] = GLLoader.createBufferObject(target, indices, count * 2);
        result[1] = count * 2;
    }

    protected void setTexture2D(int unit, int texture, int uniform) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(uniform, unit);
    }

    /**
     * Post-multiplies matrix in place by a rotation of a degrees about (x, y, z).
     */
    protected void rotateMatrix(float[] matrix, int offset, float a, float x, float y, float z) {
        Matrix.setRotateM(mTempRotateMatrix, 0, a, x, y, z);
        Matrix.multiplyMM(mTempRotateMatrix, 16, matrix, offset, mTempRotateMatrix, 0);
        System.arraycopy(mTempRotateMatrix, 16, matrix, offset, 16);
    }

    /**
     * Perspective projection with a vertical field of view of fov degrees.
     */
    protected void setFOV(float[] matrix, float fov, float ratio, float near, float far) {
        Matrix.perspectiveM(matrix, 0, fov, ratio, near, far);
    }

    /**
     * The same projection flipped in Y, for the view from mirroredCamera, which is the true
     * mirror view flipped in Y.
     */
    protected void setFOVInv(float[] matrix, float fov, float ratio, float near, float far) {
        setFOV(matrix, fov, ratio, near, far);
        Matrix.scaleM(matrix, 0, 1f, -1f, 1f);
    }

    protected float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    protected void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
