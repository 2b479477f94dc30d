/*
 * Runs the wallpaper engine under Robolectric with ShadowEngine deciding preview mode and
 * GLRecorder recording GL calls, and drives frames with Host.frame, which back-dates lastFrameTime
 * so each frame sees a chosen elapsed time. Assertions read renderer fields by reflection. A
 * setting changed while the renderer runs does not arrive at once, so those checks poll with
 * Host.await; settings stored before start() are already in place when the engine is made.
 */
package org.nortavo.livewallpaperwatervr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpaperwatervr.Host.await;
import static org.nortavo.livewallpaperwatervr.Host.engine;
import static org.nortavo.livewallpaperwatervr.Host.frame;
import static org.nortavo.livewallpaperwatervr.Host.get;
import static org.nortavo.livewallpaperwatervr.Host.renderer;
import static org.nortavo.livewallpaperwatervr.Host.touch;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wallpaper as the system runs it: the service's engine, its renderer's frames, touch,
 * offsets and settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowEngine.class, GLRecorder.GLES.class, GLRecorder.Utils.class })
public class WallpaperTest {
    private Wallpaper service;
    private SharedPreferences prefs;
    // Settings hold their listeners weakly; the system keeps its engines, and so does the test.
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        // The flag is static, so each test resets it; only the preview test sets it true.
        ShadowEngine.preview = false;
        service = Robolectric.setupService(Wallpaper.class);
        prefs = service.getSharedPreferences(service.getPackageName(), 0);
    }

    private WaterRenderer start() {
        engine = engine(service);
        return renderer(engine);
    }

    @Test
    public void framesMoveTheLanternsAndCloudsAndRerollWrappedLanterns() {
        WaterRenderer r = start();
        float[] floatingY = get(r, "lanternsYOffsets");
        float[] flyingX = get(r, "flyingXOffsets");
        float[] flyingZ = get(r, "flyingZOffsets");
        LanternParams[] floating = get(r, "lanternsParams");
        LanternParams[] flying = get(r, "flyingParams");
        // Slot 0 of each kind starts at 0 to show plain movement; slot 1 sits just inside its edge
        // with its lantern cleared, so one frame pushes it past and it gets a new lantern and
        // position.
        floatingY[0] = 0f;
        flyingX[0] = 0f;
        floatingY[1] = -1499f;
        floating[1].setLantern(null);
        flyingX[1] = 1499f;
        flyingZ[1] = 500f;
        flying[1].setLantern(null);
        float clouds = get(r, "cloudsPosition");

        // One frame with 600 ms elapsed.
        frame(r, 600);

        assertTrue(floatingY[0] < 0f);
        assertTrue(flyingX[0] > 0f);
        // Floating slot 1 starts at -1499 and ends above 1500; flying slot 1 starts at x 1499 and
        // ends below -600 with Z under 110.
        assertTrue(floatingY[1] > 1500f);
        assertNotNull(floating[1].getLantern());
        assertTrue(flyingX[1] < -600f);
        assertTrue(flyingZ[1] < 110f);
        assertNotNull(flying[1].getLantern());
        assertTrue((float) get(r, "cloudsPosition") > clouds);
        assertEquals(1L, r.getFrameCount());
    }

    @Test
    public void aSettingChangedOnThePrefsScreenLandsInThePackageFileAndReachesTheRenderer() throws Exception {
        WaterRenderer r = start();
        Prefs screen = Robolectric.buildActivity(Prefs.class).setup().get();

        ((CheckBoxPreference) screen.findPreference("boats")).setChecked(false);

        assertFalse(prefs.getBoolean("boats", true));
        // The change may land after this line, so await polls for up to 5 s.
        assertTrue(await(() -> !(boolean) get(r, "bDrawBoats")));
    }

    @Test
    public void aNewEngineTakesTheStoredLensFlareSetting() {
        prefs.edit().putBoolean("lensflare", false).commit();
        assertFalse(get(start(), "bLensFlare"));
    }

    @Test
    public void doubleTapOpensPrefsOnlyWhenTheSettingIsOn() {
        for (boolean on : new boolean[] { false, true }) {
            // start() then makes a new engine, which finds the value already stored.
            prefs.edit().putBoolean("doubletap", on).commit();
            start();
            // Two taps with 50 ms after each down and each up form a double tap; SystemClock.sleep
            // moves Robolectric's clock.
            for (int i = 0; i < 2; i++) {
                engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
                SystemClock.sleep(50);
                engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 500, 500));
                SystemClock.sleep(50);
            }
            // With the setting off nothing is started and the queue returns null.
            Intent started = shadowOf(service.getApplication()).getNextStartedActivity();
            if (on) {
                assertEquals(Prefs.class.getName(), started.getComponent().getClassName());
            } else {
                assertNull(started);
            }
        }
    }

    @Test
    public void aSwipeSpeedsTheRotationUpUntilItDecaysAndATapZoomsOnlyWithTouchZoom() throws Exception {
        prefs.edit().putBoolean("autorotate", true).commit();
        WaterRenderer r = start();
        frame(r, 16);
        // Later values of projection[5] are read from this same array.
        float[] projection = get(r, "mProjMatrix");
        float wide = projection[5];

        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 500));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 400, 520));
        // A 300-pixel swipe right gives impulse 40; after 100 ms yaw grows by 0.1 × 40 × 5/6 × 2,
        // about 6.67, within 0.5.
        assertEquals(40f, get(r, "rotationImpulse"), 0f);
        float yaw = get(r, "angleYaw");
        frame(r, 100);
        assertEquals(yaw + 0.1f * 40f * (5f / 6f) * 2f, get(r, "angleYaw"), 0.5f);
        for (int i = 0; i < 30; i++) {
            frame(r, 100);
        }
        // After 30 more frames of 100 ms the impulse has come down to 1.
        assertEquals(1f, get(r, "rotationImpulse"), 0f);

        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 505, 505));
        // A 5-pixel move is a tap, but touch zoom is off, so zoomImpulse stays 0.
        assertEquals(0f, get(r, "zoomImpulse"), 0f);

        prefs.edit().putBoolean("zoom", true).commit();
        assertTrue(await(() -> get(r, "bTouchZoom")));
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 505, 505));
        frame(r, 150);
        // projection[5] is the Y scale of the projection; a larger value means a narrower view, so
        // the tap zoomed in.
        assertTrue(projection[5] > wide);
        for (int i = 0; i < 40; i++) {
            frame(r, 100);
        }
        assertEquals(0f, get(r, "zoomImpulse"), 0f);
        // Once zoomImpulse is back to 0, the projection returns to its exact starting value.
        assertEquals(wide, projection[5], 1e-5f);
    }

    @Test
    public void thePreviewRotatesCentresAndSavesTheAngleThatTheHomeScreenThenShows() {
        ShadowEngine.preview = true;
        WallpaperService.Engine preview = engine(service);
        WaterRenderer r = renderer(preview);
        // The preview ignores the offsets 0.9 and 0.1 and keeps both centred at 0.5.
        preview.onOffsetsChanged(0.9f, 0.1f, 0f, 0f, 0, 0);
        assertEquals(0.5f, get(r, "xOffset"), 0f);
        assertEquals(0.5f, get(r, "yOffset"), 0f);
        for (int i = 0; i < 31; i++) {
            frame(r, 100);
        }
        float angle = get(r, "angleYaw");
        // 31 frames of 100 ms turn the angle away from 0, and the preview stores that angle in the
        // settings.
        assertNotEquals(0f, angle, 1f);
        assertEquals(angle, Prefs.getSavedRotation(prefs), 0f);

        ShadowEngine.preview = false;
        WallpaperService.Engine home = engine(service);
        home.onOffsetsChanged(0.9f, 0f, 0f, 0f, 0, 0);
        // The home engine also reports yOffset 0.5 for a y offset of 0.
        assertEquals(0.5f, get(renderer(home), "yOffset"), 0f);
        frame(renderer(home), 100);
        // The home engine starts from the angle the preview saved, and a 100 ms frame leaves it
        // there.
        assertEquals(angle, get(renderer(home), "angleYaw"), 0f);
    }

    @Test
    public void theVignetteIsDrawnOverTheFrameOnlyWhenOn() throws Exception {
        WaterRenderer r = start();
        // Zeroed because the static count may hold draws from earlier tests.
        GLRecorder.drawArrays = 0;
        frame(r, 16);
        // With the vignette off a frame makes no glDrawArrays call; once it is on, a frame makes
        // exactly one.
        assertEquals(0, GLRecorder.drawArrays);

        prefs.edit().putBoolean("vignette", true).commit();
        assertTrue(await(() -> get(r, "bDrawVignette")));
        frame(r, 16);
        assertEquals(1, GLRecorder.drawArrays);
    }
}
