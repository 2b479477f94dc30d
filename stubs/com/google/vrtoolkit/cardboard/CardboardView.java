// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** GLSurfaceView that draws a stereo renderer side by side, using head tracking. */
public class CardboardView extends GLSurfaceView {

    /** Renderer called once per frame and once per eye. */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private final HeadTracker headTracker;
    private boolean distortionCorrectionEnabled;

    public CardboardView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        headTracker = new HeadTracker(context);
    }

    public void setRenderer(final StereoRenderer renderer) {
        super.setRenderer(new GLSurfaceView.Renderer() {
            private final HeadTransform headTransform = new HeadTransform();
            private final Eye leftEye = new Eye(Eye.Type.LEFT);
            private final Eye rightEye = new Eye(Eye.Type.RIGHT);
            private final Viewport viewport = new Viewport();
            private int width;
            private int height;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int w, int h) {
                width = w;
                height = h;
                renderer.onSurfaceChanged(w, h);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                headTracker.getLastHeadView(headTransform.getHeadViewArray(), 0);
                renderer.onNewFrame(headTransform);
                int half = width / 2;
                GLES20.glViewport(0, 0, half, height);
                renderer.onDrawEye(leftEye);
                GLES20.glViewport(half, 0, half, height);
                renderer.onDrawEye(rightEye);
                viewport.setViewport(0, 0, width, height);
                renderer.onFinishFrame(viewport);
            }
        });
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
        // The flag is only stored, and frames are drawn with no lens distortion, unlike the
        // Cardboard SDK, which warps each eye's image when correction is enabled.
        distortionCorrectionEnabled = enabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        headTracker.startTracking();
    }

    @Override
    public void onPause() {
        headTracker.stopTracking();
        super.onPause();
    }
}
