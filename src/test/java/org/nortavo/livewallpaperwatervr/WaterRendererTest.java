/*
 * Drives a WaterRenderer taken from a Wallpaper engine under Robolectric, with GLES calls and GL
 * utilities replaced by GLRecorder shadows, and checks the renderer's state after frames are
 * drawn. Each test starts from setUp, then writes preferences, calls renderer methods or sends
 * sensor events, draws frames through Host.frame and reads renderer fields by name through
 * Host.get. Two tests instead check SensorsHelper and the private texture loaders directly. Sensor
 * tests add shadow sensors to the shared manager before building the renderer or helper that
 * listens to them.
 */
package org.nortavo.livewallpaperwatervr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpaperwatervr.Host.engine;
import static org.nortavo.livewallpaperwatervr.Host.frame;
import static org.nortavo.livewallpaperwatervr.Host.get;
import static org.nortavo.livewallpaperwatervr.Host.renderer;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.SensorsHelper;
import org.nortavo.livewallpapertulips.common.ViewportMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The renderer's rules: scenes, the gate, the camera and its mirror, textures and head tracking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowEngine.class, GLRecorder.GLES.class, GLRecorder.Utils.class })
public class WaterRendererTest {
    private Wallpaper service;
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // The preview flag is static, so each test sets it before the service is created rather
        // than inheriting a value from an earlier test.
        ShadowEngine.preview = false;
        service = Robolectric.setupService(Wallpaper.class);
        // Mode 0 is Context.MODE_PRIVATE; the preferences file is the one named after the package.
        prefs = service.getSharedPreferences(service.getPackageName(), 0);
        sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void sceneMinusOneFollowsTheHourAndReloadsTheSceneTextures() {
        // A scene of "-1" lets the hour of the device clock choose the scene.
        prefs.edit().putString("scene", "-1").commit();
        WaterRenderer r = renderer(engine(service));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(0);
        // Pairs of hour and expected scene: for example hour 12 must give scene 3 and hour 18
        // scene 2, while 21 and 22 both give scene 0.
        int[][] hourScene = { { 3, 0 }, { 7, 1 }, { 12, 3 }, { 18, 2 }, { 21, 0 }, { 22, 0 } };
        for (int[] expected : hourScene) {
            // Each case first moves a whole day forward, so the clock only moves ahead between
            // cases.
            day.add(Calendar.DAY_OF_YEAR, 1);
            day.set(Calendar.HOUR_OF_DAY, expected[0]);
            SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
            int sky = get(r, "mSphereTextureID");
            int scene = get(r, "currentScene");

            frame(r, 16);

            assertEquals(expected[1], (int) get(r, "currentScene"));
            // The sky texture ID must change exactly when the scene changes: from hour 3 to 7 the
            // scene goes 0 to 1 and the sky reloads, while from 21 to 22 it stays 0 and the ID
            // must stay the same.
            assertEquals(scene != expected[1], sky != (int) get(r, "mSphereTextureID"));
        }
    }

    @Test
    public void theGateSettingHidesTheGateOrReloadsItsTexture() {
        // A gate type of "-" turns gate drawing off.
        prefs.edit().putString("gates_type", "-").commit();
        WaterRenderer r = renderer(engine(service));
        frame(r, 16);
        assertFalse(get(r, "bDrawGate"));

        // Kept so the new gate is seen as a reload by its different texture ID.
        int texture = ((FullModel) get(r, "fmGates")).textureID;
        r.setGate("torii-red.pkm");
        // The new gate is only asserted on after a frame has been drawn.
        frame(r, 16);
        assertTrue(get(r, "bDrawGate"));
        assertNotEquals(texture, ((FullModel) get(r, "fmGates")).textureID);
    }

    @Test
    public void theReflectionCameraAndItsFlippedProjectionSeeTheMirrorImage() {
        WaterRenderer r = renderer(engine(service));
        r.initFOV(960, 1080);
        float[] view = get(r, "mVMatrix");
        // A point 50 units above the z = 0 plane and its mirror image below it, with x, y and w
        // unchanged.
        float[] above = { 300f, 800f, 50f, 1f };
        float[] mirrored = { 300f, 800f, -50f, 1f };

        r.mirroredCamera(ViewportMode.Left, 100f, 5f, 20f);
        float[] reflection = project(get(r, "mProjMatrix"), view, above);
        r.positionCamera(ViewportMode.Left, 100f, 5f, 20f);
        float[] water = project(get(r, "mProjMatrixInverted"), view, mirrored);

        // The above-water point seen through the reflection camera must land where the mirrored
        // point lands through the inverted projection, to within 0.01 in clip space.
        assertArrayEquals(reflection, water, 1e-2f);
    }

    // Applies the view matrix and then the projection, returning clip coordinates with no
    // perspective divide, so the fourth component is compared too.
    private static float[] project(float[] projection, float[] view, float[] point) {
        float[] eye = new float[4];
        float[] clip = new float[4];
        Matrix.multiplyMV(eye, 0, view, 0, point, 0);
        Matrix.multiplyMV(clip, 0, projection, 0, eye, 0);
        return clip;
    }

    @Test
    public void etc1AndPngTexturesLoadWithTheirSizesAndRepeatUnlessClamped() {
        WaterRenderer r = renderer(engine(service));

        callInstanceMethod(r, "loadETC1Texture", from(String.class, "textures/terrain1.pkm"));
        // An 8x8 ETC1 image holds four 4x4 blocks of 8 bytes, giving the 32 that is recorded with
        // its width and height.
        assertArrayEquals(new int[] { 8, 8, 32 }, GLRecorder.compressedTexture);
        assertEquals(GLES20.GL_REPEAT, GLRecorder.wrapS);

        // The second argument is declared as Boolean.class, so the reflective lookup only finds an
        // overload whose parameter is the boxed Boolean, not a primitive boolean.
        callInstanceMethod(r, "loadETC1Texture", from(String.class, "textures/sky1_clouds.png"),
                from(Boolean.class, true));
        assertEquals(8, GLRecorder.bitmap.getWidth());
        assertEquals(GLES20.GL_CLAMP_TO_EDGE, GLRecorder.wrapS);
    }

    @Test
    public void theSensorsHelperGivesTheDeviceRotationInRadians() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        SensorsHelper helper = new SensorsHelper(service, true);
        helper.start();

        // Upright (90 degrees about X), then turned 60 degrees about Z from flat.
        sensors.sendSensorEventToListeners(Host.reading(rotation, new double[] { 90, 1, 0, 0 }));
        // A 90 degree turn about X gives an X rotation of pi/2 and no Z rotation; the 60 degree
        // turn about Z below gives pi/3 on Z and none on X.
        assertEquals(Math.PI / 2, helper.getRotX(), 1e-3);
        assertEquals(0f, helper.getRotZ(), 1e-3);
        sensors.sendSensorEventToListeners(Host.reading(rotation, new double[] { 60, 0, 0, 1 }));
        assertEquals(0f, helper.getRotX(), 1e-3);
        assertEquals(Math.PI / 3, helper.getRotZ(), 1e-3);

        helper.stop();
        // After stop the helper must no longer be registered with the sensor manager.
        assertFalse(sensors.hasListener(helper));
    }

    @Test
    public void eachHeadTrackingModeTurnsTheDrawnView() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor game = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        sensors.addSensor(game);
        // Each mode gets a fresh renderer, so one mode's state cannot carry into the next.
        for (HeadtrackingMode mode : HeadtrackingMode.values()) {
            WaterRenderer r = renderer(engine(service));
            r.setLensFlare(false);
            r.setHeadtrackingMode(mode);
            frame(r, 16);
            // Copied, so if later frames write into the same array the snapshot still holds the
            // earlier view.
            float[] before = ((float[]) get(r, "mVMatrix")).clone();

            // GameRotation mode is fed by the game rotation vector sensor and every other mode by
            // the plain rotation vector sensor.
            sensors.sendSensorEventToListeners(Host.reading(mode == HeadtrackingMode.GameRotation ? game : rotation,
                    new double[] { 30, 0, 0, 1 }));
            frame(r, 16);

            // The mode name in the message tells which mode left the view unchanged.
            assertFalse(mode.name(), Arrays.equals(before, get(r, "mVMatrix")));
            // Each renderer is paused before the next mode's renderer is built.
            r.pause();
        }
    }

    @Test
    public void theWallpaperKeepsDrawingThroughASidewaysTilt() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        // The display is turned to landscape before the renderer is built and before the tilted
        // reading arrives.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        WaterRenderer r = renderer(engine(service));
        sensors.sendSensorEventToListeners(Host.landscapeReading(rotation, 80, 0));
        for (int i = 0; i < 92; i++) {
            frame(r, 16);
        }
        // The count must match the 92 frames drawn, so every call completed a frame despite the
        // sideways reading.
        assertEquals(92L, r.getFrameCount());
    }
}
