package org.nortavo.livewallpaperwatervr;

import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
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
