package org.nortavo.livewallpaperwatervr;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's parts for the tests: the wallpaper system that creates the engine and the GL
 * thread that calls the renderer, and a finger on the screen.
 */
public class Host {

    /**
     * Creates the service's engine and gives its renderer a 1080x1920 surface.
     */
    public static WallpaperService.Engine engine(Wallpaper service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        BaseRenderer renderer = get(engine, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        return engine;
    }

    public static WaterRenderer renderer(Object engine) {
        return get(engine, "renderer");
    }

    /**
     * Draws a frame that comes ms after the previous one.
     */
    public static void frame(BaseRenderer renderer, long ms) {
        ReflectionHelpers.setField(renderer, "lastFrameTime", System.currentTimeMillis() - ms);
        renderer.onDrawFrame(null);
    }

    public static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * The rotation-vector reading of a phone held in landscape, its top to the left and its back
     * to the north, then tilted sideways (right side down) and raised (back up) by the degrees.
     */
    public static SensorEvent landscapeReading(Sensor sensor, double tilt, double up) {
        return reading(sensor, new double[] { 90, 1, 0, 0 }, new double[] { tilt - 90, 0, 1, 0 },
                new double[] { up, 1, 0, 0 });
    }

    /**
     * The rotation-vector reading of a phone turned from flat (screen up, top to the north) by
     * each turn about a world axis (degrees, axis) in order.
     */
    public static SensorEvent reading(Sensor sensor, double[]... turns) {
        double[] q = { 0, 0, 0, 1 };
        for (double[] turn : turns) {
            // Each turn comes after those before it: q = turn * q.
            double half = Math.toRadians(turn[0]) / 2;
            double c = Math.cos(half);
            double x = turn[1] * Math.sin(half);
            double y = turn[2] * Math.sin(half);
            double z = turn[3] * Math.sin(half);
            q = new double[] { c * q[0] + q[3] * x + y * q[2] - z * q[1],
                    c * q[1] + q[3] * y + z * q[0] - x * q[2],
                    c * q[2] + q[3] * z + x * q[1] - y * q[0],
                    c * q[3] - x * q[0] - y * q[1] - z * q[2] };
        }
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1L)
                .setValues(new float[] { (float) q[0], (float) q[1], (float) q[2], (float) q[3] }).build();
    }

    public static <T> T get(Object object, String field) {
        return ReflectionHelpers.getField(object, field);
    }

    /**
     * Runs what waits on the main looper, then waits up to 5 s for the GL thread to make the
     * condition true.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        return condition.call();
    }
}
