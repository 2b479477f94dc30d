/*
 * Runs the water scene as a Cardboard stereo view by implementing the stereo renderer callbacks
 * and relaying each one to the renderer owned by a WallpaperGLSurfaceView, whose preferences also
 * decide lens distortion and sound. Each frame, onNewFrame turns the head pose into three angles
 * in degrees, may close the activity on a steep tilt, and runs the renderer's onDrawFrame with
 * drawing switched off. onDrawEye then switches drawing on and draws once per eye with those same
 * angles. On API 19 and above the system bars are hidden 300 ms after the window gains focus, and
 * again when a tap finds them showing. A looping sound plays while resumed if the sound preference
 * is on.
 */
package org.nortavo.livewallpaperwatervr;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.vrtoolkit.cardboard.CardboardActivityActionBar;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ViewportMode;

/**
 * Full-screen Cardboard stereo activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class StereoViewActivity extends CardboardActivityActionBar implements CardboardView.StereoRenderer {
    /**
     * The content view; it calls back into this activity for every stereo frame and eye.
     */
    protected CardboardView cardboardView;
    /**
     * Created to supply preferences and the renderer that draws the scene; the CardboardView, not
     * this view, is set as content.
     */
    protected WallpaperGLSurfaceView mLegacyGLView;
    /**
     * Same object as cardboardView, held as a plain View for layout and touch setup.
     */
    protected View mGLView;
    private BaseRenderer renderer;
    private MediaPlayer mediaPlayer;
    /**
     * Set only on API 19 and above; it stays null otherwise, which makes hideSystemUI and
     * showSystemUI do nothing.
     */
    private View mDecorView;
    /**
     * Milliseconds between gaining window focus and hiding the system bars.
     */
    private static final int INITIAL_HIDE_DELAY = 300;
    /**
     * Any message posted here hides the bars; delayedHide posts with what 0, and focus loss
     * removes it.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar at the window level from the start on every API level; showSystemUI
        // clears this flag again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mLegacyGLView = new WallpaperGLSurfaceView(this, true);

        cardboardView = new CardboardView(this);
        cardboardView.setRenderer(this);
        // Distortion correction follows the fisheye preference; onResume reads it again.
        cardboardView.setDistortionCorrectionEnabled(Prefs.getFisheye(mLegacyGLView.getPreferences()));
        setCardboardView(cardboardView);
        // Makes a screen tap reach onCardboardTrigger the same way a trigger pull does.
        setConvertTapIntoTrigger(true);


        mGLView = cardboardView;
        mGLView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(mGLView);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        if (Build.VERSION.SDK_INT >= 19) {
            mDecorView = getWindow().getDecorView();
            // When the system shows the bars itself (status bar hide bit cleared), switch to the
            // shown flags so the window fullscreen flag is dropped as well.
            mDecorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Note that system bars will only be "visible" if none of the
                            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                showSystemUI();
                            }
                        }
                    });
            mGLView.setClickable(true);
            GestureDetector clickDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // A clear hide-navigation bit counts as bars showing, so a tap hides
                            // them; a tap while they are hidden does nothing here.
                            boolean barsVisible = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                            if (barsVisible) {
                                hideSystemUI();
                            }
                            // Returning false leaves the touch unconsumed, so the CardboardView's
                            // own onTouchEvent still receives it, since a touch listener that
                            // returns false does not consume the event.
                            return false;
                        }
                    });
            mGLView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return clickDetector.onTouchEvent(event);
                        }
                    });
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= 19) {
            // When window gains focus, hide the system UI a moment later. This has to
            // be delayed because certain system UI changes (e.g., removing the nav bar)
            // are ignored unless the window itself has focus.
            if (hasFocus) {
                delayedHide(INITIAL_HIDE_DELAY);
            } else {
                // Cancel any pending hide messages.
                mHideHandler.removeMessages(0);
            }
        }
    }

    private void hideSystemUI() {
        if (mDecorView != null) {
            // Set the IMMERSIVE flag and hide the navigation and status bars
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

    }

    private void showSystemUI() {
        // Show the system bars
        if (mDecorView != null) {
            // Keeps the stable layout flags so content stays laid out behind the bars, but drops
            // the hide flags so both bars appear.
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // Undoes the window flag set in onCreate, which would otherwise keep the status bar
            // hidden even with the visibility flags cleared.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    /**
     * Removing first leaves at most one pending hide, so repeated calls restart the delay instead
     * of stacking.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stereo_view, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both entries open another activity; coming back from it runs onResume, which rereads the
        // fisheye and sound preferences.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, VRPrefs.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (mGLView != null) {
            // Pauses the wallpaper GL view whose renderer draws the frames.
            mLegacyGLView.onPause();
        }
        super.onPause();
        // Only pauses; the player is kept for the next onResume and released in onDestroy.
        pauseSound();
    }

    @Override
    public void onResume() {
        if (cardboardView != null) {
            // Reread on every resume because the settings screen opened from the menu may have
            // changed the fisheye preference.
            cardboardView.setDistortionCorrectionEnabled(Prefs.getFisheye(mLegacyGLView.getPreferences()));
        }
        if (mGLView != null) {
            mLegacyGLView.onResume();
        }

        super.onResume();
        playSound();
    }

    private void playSound() {
        // With sound off nothing is started, so a player left paused by onPause stays silent.
        if (Prefs.getSound(mLegacyGLView.getPreferences())) {
            // Created once and reused across resumes; it loops until paused.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.river1);
                mediaPlayer.setLooping(true);
            }
            mediaPlayer.start();
        }
    }

    private void pauseSound() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }


    private float[] headRotation = new float[3];
    /**
     * Head view matrix, reoriented in place by onNewFrame before angles are read from it.
     */
    private float[] headTrackMatrix = new float[16];

    /**
     * Exclusive bounds, in degrees, on angleY for the exit-by-tilt check.
     */
    private static final float SELECTION_TILT_MIN = 75f;
    private static final float SELECTION_TILT_MAX = 90f;

    /**
     * Head angles in degrees, written by onNewFrame and read by both onDrawEye calls of the same
     * frame.
     */
    private float angleX;
    private float angleY;
    private float angleZ;

    /**
     * Post-multiplies the 4x4 matrix at offset by a rotation of a degrees about (x, y, z), so
     * matrix becomes matrix * R. The rotation goes in the first 16 floats of mTempRotateMatrix and
     * the product in the last 16, because multiplyMM's result must not overlap its inputs; the
     * product is then copied back over the source.
     */
    protected void rotateMatrix(float[] matrix, int offset, float a, float x, float y, float z) {
        Matrix.setRotateM(mTempRotateMatrix, 0, a, x, y, z);
        Matrix.multiplyMM(mTempRotateMatrix, 16, matrix, offset, mTempRotateMatrix, 0);
        System.arraycopy(mTempRotateMatrix, 16, matrix, offset, 16);
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        headTransform.getEulerAngles(headRotation, 0);
        headTransform.getHeadView(headTrackMatrix, 0);

        // Two fixed turns, -90 degrees about X then 90 about Z, re-express the head matrix before
        // the angles below are taken; the order matters because rotations do not commute.
        rotateMatrix(headTrackMatrix, 0, -90, 1, 0, 0);
        rotateMatrix(headTrackMatrix, 0, 90, 0, 0, 1);

        // Reads angles from the column-major matrix (element 4c+r is row r, column c) and converts
        // to degrees by dividing by about pi and multiplying by 180. For example -m[8] = 0.97
        // gives asin 1.325 rad, about 75.9 degrees, which falls inside the tilt range below.
        angleX = (float) Math.atan2(headTrackMatrix[9], headTrackMatrix[10]) / 3.1415925f * 180f;
        angleY = (float) Math.asin(-headTrackMatrix[8]) / 3.1415925f * 180f;
        angleZ = (float) Math.atan2(headTrackMatrix[4], headTrackMatrix[0]) / 3.1415925f * 180f;

        // Tilting the head past the threshold exits the stereo view.
        if (mLegacyGLView.getRenderer().getExitByTilt() && angleY > SELECTION_TILT_MIN && angleY < SELECTION_TILT_MAX) {
            // The renderer must have counted more than 90 frames, so a tilt held as the view opens
            // cannot close it at once.
            if (mLegacyGLView.getRenderer().getFrameCount() > 90) {
                vibrate();
                finish();
            }
        }

        // onDrawFrame runs once per frame here with actual drawing off; the null stands for the
        // GL10 argument the Cardboard callback does not provide.
        mLegacyGLView.getRenderer().setPerformActualDraw(false);
        mLegacyGLView.getRenderer().onDrawFrame(null);
    }

    @Override
    public void onDrawEye(Eye eye) {
        // Clear the screen. This is optional, but nice.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Drawing is switched back on per eye because onNewFrame turned it off for its onDrawFrame
        // call.
        mLegacyGLView.getRenderer().setPerformActualDraw(true);
        // Both eyes get the same angles; only the left or right ViewportMode differs between the
        // two calls.
        if (eye.getType() == Eye.Type.LEFT)
            mLegacyGLView.getRenderer().drawOneEye(ViewportMode.Left, angleX, angleY, angleZ);
        if (eye.getType() == Eye.Type.RIGHT)
            mLegacyGLView.getRenderer().drawOneEye(ViewportMode.Right, angleX, angleY, angleZ);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // The Cardboard callback supplies no GL10, so null is passed in its place.
        mLegacyGLView.getRenderer().onSurfaceChanged(null, width, height);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        mLegacyGLView.getRenderer().onSurfaceCreated(null, eglConfig);
    }

    @Override
    public void onRendererShutdown() {

    }

    /**
     * Called when the Cardboard trigger is pulled.
     */
    @Override
    public void onCardboardTrigger() {
        vibrate();
        mLegacyGLView.getRenderer().onCardboardTrigger();
    }

    private void vibrate() {
        // Vibrates for 50 milliseconds; used both as trigger feedback and before the tilt exit.
        mVibrator.vibrate(50);
    }

    /**
     * Scratch space for rotateMatrix: 16 floats for the rotation followed by 16 for the product.
     */
    private float[] mTempRotateMatrix = new float[32];
}
