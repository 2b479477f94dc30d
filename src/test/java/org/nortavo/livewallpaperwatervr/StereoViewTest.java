/*
 * Drives the two Cardboard stereo activities and WallpaperGLSurfaceView under Robolectric,
 * standing in for the Cardboard view by calling onNewFrame and onDrawEye, sending readings through
 * the shadow SensorManager and calling the Cardboard view's inner renderer directly. GL calls go
 * to GLRecorder, so tests assert on its viewport and on renderer fields read by reflection. setUp
 * registers a rotation-vector sensor and the river sound's media info before each test builds its
 * activities.
 */
package org.nortavo.livewallpaperwatervr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpaperwatervr.Host.get;
import static org.nortavo.livewallpaperwatervr.Host.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The Cardboard stereo views, with the tests playing the Cardboard view's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GLES.class, GLRecorder.Utils.class })
public class StereoViewTest {
    private Context context;
    private SharedPreferences prefs;
    // Readings for this sensor are built by Host, which turns rotations into quaternion values.
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getPackageName(), 0);
        // Added so that a lookup of the rotation-vector type finds a sensor.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.river1), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private StereoViewActivity stereoView() {
        StereoViewActivity activity = Robolectric.buildActivity(StereoViewActivity.class).setup().get();
        // 1920x1080 is a landscape surface; each eye then gets half the width, 960.
        activity.onSurfaceCreated(null);
        activity.onSurfaceChanged(1920, 1080);
        return activity;
    }

    private static WaterRenderer renderer(StereoViewActivity activity) {
        return activity.mLegacyGLView.getRenderer();
    }

    @Test
    public void eachFrameRunsOnceWithoutDrawingThenDrawsEachEyeOnItsHalf() {
        StereoViewActivity activity = stereoView();
        // The reflected array is the renderer's own, so zeroing slot 0 shows whether the frame
        // step moves it.
        float[] lanterns = get(renderer(activity), "lanternsYOffsets");
        lanterns[0] = 0f;

        activity.onNewFrame(new HeadTransform());
        assertEquals(1L, renderer(activity).getFrameCount());
        // The frame count is 1 but the lantern is still at 0: onNewFrame counts the frame without
        // moving the floating lanterns.
        assertEquals(0f, lanterns[0], 0f);

        activity.onDrawEye(new Eye(Eye.Type.LEFT));
        // Left eye covers x 0 to 959 of the 1920-wide surface; the right eye starts at x 960 with
        // the same 960x1080 size.
        assertArrayEquals(new int[] { 0, 0, 960, 1080 }, GLRecorder.viewport);
        activity.onDrawEye(new Eye(Eye.Type.RIGHT));
        assertArrayEquals(new int[] { 960, 0, 960, 1080 }, GLRecorder.viewport);
        assertEquals(90f, get(activity, "angleX"), 1e-3f);
    }

    @Test
    public void aTapOrAMagnetPullVibratesAndTheNextEyesDrawTheNextScene() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnet);
        StereoViewActivity activity = stereoView();
        WaterRenderer r = renderer(activity);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // A down and up at the same point is a tap: currentScene goes from 0 to 1 and a 50 ms
        // vibration is asked for.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 500));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 900, 500));
        assertEquals(1, (int) get(r, "currentScene"));
        assertEquals(50L, shadowOf(vibrator).getMilliseconds());

        // The sky texture is unchanged after the left eye and changed after the right, so both
        // eyes of one frame show the same scene.
        int sky = get(r, "mSphereTextureID");
        activity.onNewFrame(new HeadTransform());
        activity.onDrawEye(new Eye(Eye.Type.LEFT));
        assertEquals(sky, (int) get(r, "mSphereTextureID"));
        activity.onDrawEye(new Eye(Eye.Type.RIGHT));
        assertNotEquals(sky, (int) get(r, "mSphereTextureID"));

        // Three magnetometer readings with z rising 40, 45, 200 advance the scene once in all,
        // from 1 to 2.
        for (float field : new float[] { 40f, 45f, 200f }) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setTimestamp(1L).setValues(new float[] { 0f, 0f, field }).build());
        }
        assertEquals(2, (int) get(r, "currentScene"));
        // Two more triggers take currentScene from 2 round to 0, so the index wraps.
        r.onCardboardTrigger();
        r.onCardboardTrigger();
        assertEquals(0, (int) get(r, "currentScene"));
    }

    /**
     * Draws the stereo view through the Cardboard view's own frame after the reading, and returns
     * the frame.
     */
    private static GLSurfaceView.Renderer landscapeFrame(StereoViewActivity activity,
            SensorEvent reading) {
        // The Cardboard view's own renderer is driven here so that a sensor reading travels
        // through it into the renderer's view matrix.
        GLSurfaceView.Renderer frame = get(activity.cardboardView, "mRenderer");
        frame.onSurfaceCreated(null, null);
        frame.onSurfaceChanged(null, 1920, 1080);
        // The reading is sent after the surface exists and before the frame, so that frame uses
        // it.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(reading);
        frame.onDrawFrame(null);
        return frame;
    }

    private StereoViewActivity landscapeView() {
        // Rotation 90 is set before the activity is built, so it starts on a landscape display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        return Robolectric.buildActivity(StereoViewActivity.class).setup().get();
    }

    @Test
    public void aLevelViewerSeesALevelCameraAndLookingUpRaisesIt() {
        for (float up : new float[] { 0f, 30f }) {
            StereoViewActivity activity = landscapeView();
            landscapeFrame(activity, Host.landscapeReading(rotation, 0, up));
            // The camera looks along minus the view's third row; the scene's Z is up.
            float[] view = get(renderer(activity), "mVMatrix");
            // view[10] is row 2, column 2 of the column-major matrix, so asin(-view[10]) is the
            // camera's pitch; for up 30 view[10] is -0.5 and asin(0.5) gives 30.
            assertEquals(up, Math.toDegrees(Math.asin(-view[10])), 0.1);
        }
    }

    @Test
    public void aSidewaysTiltHeldPast90FramesLeavesTheViewOnlyWhenExitByTiltIsOn() {
        for (boolean exit : new boolean[] { false, true }) {
            prefs.edit().putBoolean("exit_by_tilt", exit).commit();
            StereoViewActivity activity = landscapeView();
            // Tilted 80 degrees sideways at level pitch.
            GLSurfaceView.Renderer frame = landscapeFrame(activity, Host.landscapeReading(rotation, 80, 0));
            // landscapeFrame drew 1 frame and these 90 more make 91, with the activity still open;
            // the 92nd frame finishes it only when exit_by_tilt is true.
            for (int i = 1; i < 91; i++) {
                frame.onDrawFrame(null);
            }
            assertFalse(activity.isFinishing());
            frame.onDrawFrame(null);
            assertEquals(exit, activity.isFinishing());
        }
    }

    @Test
    public void theMenuOpensTheVRSettingsAndAboutInBothStereoViews() {
        for (Class<? extends Activity> view : Arrays.asList(StereoViewActivity.class,
                StereoViewActivityOld.class)) {
            // Each item returns true and starts one activity, which the shadow hands back from its
            // queue in start order.
            Activity activity = Robolectric.buildActivity(view).setup().get();
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
            assertEquals(VRPrefs.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about)));
            assertEquals(About.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Building the two started screens checks that each sets up without throwing.
        Robolectric.buildActivity(VRPrefs.class).setup();
        Robolectric.buildActivity(About.class).setup();
    }

    @Test
    public void theRiverSoundPlaysWhileResumedWhenOnAndLensDistortionFollowsTheSetting() {
        // sound is left unset here, and the player still plays.
        prefs.edit().putBoolean("fisheye", false).commit();
        ActivityController<StereoViewActivity> controller = Robolectric.buildActivity(StereoViewActivity.class).setup();
        StereoViewActivity activity = controller.get();
        MediaPlayer player = get(activity, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertFalse(get(renderer(activity), "bVRFisheyeMode"));

        // Settings changed while the activity runs show after pause and resume: the player stays
        // stopped with sound off, and fisheye mode turns on.
        prefs.edit().putBoolean("fisheye", true).putBoolean("sound", false).commit();
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertFalse(player.isPlaying());
        assertTrue(get(renderer(activity), "bVRFisheyeMode"));
        // An activity built with sound off has no MediaPlayer at all.
        assertNull(get(Robolectric.buildActivity(StereoViewActivity.class).setup().get(), "mediaPlayer"));
    }

    @Test
    public void theSystemBarsHideAfterFocusAndComeBackWhenSwipedIn() {
        StereoViewActivity activity = Robolectric.buildActivity(StereoViewActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        activity.onWindowFocusChanged(true);
        // Idling the main looper for 300 ms lets whatever the focus change posted run before the
        // flags are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));

        // A visibility change of 0, as when the bars are swiped in, brings the navigation bar back
        // and clears the window's fullscreen flag.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void theOlderViewIsDrawnByTheWallpaperRendererAndATapTogglesTheBars() {
        StereoViewActivityOld activity = Robolectric.buildActivity(StereoViewActivityOld.class).setup().get();
        WaterRenderer r = activity.mLegacyGLView.getRenderer();
        // The older view's GLSurfaceView holds this same WaterRenderer, so drawing it directly
        // stands for that view's frames.
        assertSame(r, get(activity.mGLView, "mRenderer"));
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1920, 1080);
        r.onDrawFrame(null);
        // One draw leaves the viewport on the right eye's half, 960 wide from x 960.
        assertArrayEquals(new int[] { 960, 0, 960, 1080 }, GLRecorder.viewport);

        View decor = activity.getWindow().getDecorView();
        // The first tap hides the navigation bar and the second shows it again.
        for (int hidden : new int[] { View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, 0 }) {
            activity.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 500));
            activity.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 900, 500));
            assertEquals(hidden, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Test
    public void theWallpaperViewTakesSwipesAndTapsOutsideVRButInVRIgnoresTouchAndRereadsSettingsOnResume() {
        prefs.edit().putBoolean("zoom", true).commit();
        WallpaperGLSurfaceView flat = new WallpaperGLSurfaceView(context, false);
        flat.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 500));
        // A 300-pixel swipe left, 400 to 100, gives rotationImpulse -40; the next touch moves 5
        // pixels, counts as a tap, and with zoom on sets zoomImpulse to pi.
        flat.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 520));
        assertEquals(-40f, get(flat.getRenderer(), "rotationImpulse"), 0f);
        flat.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 500));
        flat.onTouchEvent(touch(MotionEvent.ACTION_UP, 405, 505));
        assertEquals((float) Math.PI, get(flat.getRenderer(), "zoomImpulse"), 1e-5f);

        WallpaperGLSurfaceView vr = new WallpaperGLSurfaceView(context, true);
        // In VR the touches are reported as handled but leave rotationImpulse at 0.
        assertTrue(vr.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 500)));
        assertTrue(vr.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 520)));
        assertEquals(0f, get(vr.getRenderer(), "rotationImpulse"), 0f);

        // bridge_type is stored as a string and read back as an int; both settings reach the
        // renderer across the pause and resume.
        prefs.edit().putString("bridge_type", "1").putBoolean("exit_by_tilt", false).commit();
        vr.onPause();
        vr.onResume();
        assertEquals(1, (int) get(vr.getRenderer(), "bridgeType"));
        assertFalse(vr.getRenderer().getExitByTilt());
    }
}
