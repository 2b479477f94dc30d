/*
 * Runs the renderers as a live wallpaper. Each WallpaperEngine makes a GLSurfaceView whose holder
 * is the engine's own surface, then passes the engine's surface callbacks on to it, so
 * GLSurfaceView's render thread draws on the wallpaper. onCreate installs the context factory and
 * config chooser before setRenderer, as GLSurfaceView requires. Visibility changes pause or resume
 * both the renderer and the view, scroll offsets reach the renderer, and the surface size is kept
 * in the service fields that IWallpaper exposes.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A wallpaper service whose engines draw with a GLSurfaceView renderer on the engine's surface.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {
    /**
     * Set by an engine's onSurfaceChanged and shared by every engine of this service, so the last
     * engine to change its surface decides the value; 0 before any change.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    @Override
    public TDModel getModelTest() {
        // Always null here; a subclass overrides this to hand a model to its renderer.
        return null;
    }

    /**
     * Makes an OpenGL ES 3 context where the device has one, else an ES 2 context. Renderers
     * read the version back from the context (BaseRenderer.isES3).
     */
    public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * The EGL attribute that selects the client API version; EGL10 does not define it.
         */
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] { EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE });
            // eglCreateContext gives EGL_NO_CONTEXT on failure, so the ES 2 request runs only when
            // ES 3 was refused; if that fails too, EGL_NO_CONTEXT is returned as is.
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
            }
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Chooses an OpenGL ES 2 config with at least these channel, depth and stencil sizes, with 4x
     * multisampling when bMultisample is true.
     */
    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * The EGL renderable-type bit for OpenGL ES 2, which EGL10 does not define.
         */
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private final int[] attributes;

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, boolean bMultisample) {
            // Attribute and value pairs ending with EGL_NONE; without multisampling both sample
            // attributes are 0.
            attributes = new int[] { EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g,
                    EGL10.EGL_BLUE_SIZE, b, EGL10.EGL_ALPHA_SIZE, a, EGL10.EGL_DEPTH_SIZE, depth,
                    EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SAMPLE_BUFFERS, bMultisample ? 1 : 0, EGL10.EGL_SAMPLES, bMultisample ? 4 : 0,
                    EGL10.EGL_NONE };
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for a single config and takes the first one EGL returns; a failed call or no
            // match throws rather than returning null.
            if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                throw new IllegalArgumentException("No EGL config matches");
            }
            return configs[0];
        }
    }

    public abstract class WallpaperEngine extends Engine implements OnSharedPreferenceChangeListener {
        protected SharedPreferences mPreferences;
        protected BaseRenderer renderer;
        private WallpaperGLSurfaceView glSurfaceView;

        public WallpaperEngine(SharedPreferences preferences) {
            mPreferences = preferences;
            // Undone in onDestroy, so the engine stops getting preference changes once it is
            // destroyed.
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Builds the renderer; called once, from onCreate.
         */
        protected abstract BaseRenderer getRenderer();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glSurfaceView = new WallpaperGLSurfaceView(BaseWallpaper.this);
            glSurfaceView.setEGLContextFactory(new ContextFactory());
            // 8 bits each of red, green and blue, no alpha, a 16-bit depth buffer, no stencil and
            // no multisampling.
            glSurfaceView.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 0, 16, 0, false));
            setTouchEventsEnabled(true);
            // setRenderer starts the view's render thread, so the renderer has to exist and the
            // factory and chooser have to be set before this call.
            renderer = getRenderer();
            glSurfaceView.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Called on every visibility change, so the render thread runs only while the
                // wallpaper is visible.
                onResume();
            } else {
                onPause();
            }
        }

        public void onResume() {
            // The renderer hook runs here on the caller's thread, not the GL thread.
            renderer.resume();
            glSurfaceView.onResume();
        }

        public void onPause() {
            renderer.pause();
            glSurfaceView.onPause();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the horizontal offset reaches the renderer; its yOffset is left as it is.
            renderer.setXOffset(xOffset);
        }

        /**
         * Runs r on the GL thread.
         */
        protected void queueEvent(Runnable r) {
            glSurfaceView.queueEvent(r);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Lets the view make its EGL surface on the engine's holder.
            glSurfaceView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Stored before the view hears of the change, so a renderer reading the size through
            // IWallpaper sees the new values.
            surfaceWidth = width;
            surfaceHeight = height;
            glSurfaceView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The view releases its EGL surface first, before the engine lets the surface go.
            glSurfaceView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // Stops the view's render thread, since the view is never attached to a window and so
            // would never be detached.
            glSurfaceView.onDestroy();
            super.onDestroy();
        }

        /**
         * A GLSurfaceView drawing on the engine's surface instead of a window's.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView takes its surface from getHolder, so returning the engine's holder
                // makes it draw on the wallpaper.
                return getSurfaceHolder();
            }

            void onDestroy() {
                super.onDetachedFromWindow();
            }
        }
    }
}
