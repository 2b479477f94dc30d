/*
 * Runs the app under Robolectric and prints where it got to instead of asserting: the wallpaper
 * engine's renderer draws 60 frames about 16 ms apart, then the stereo activity runs 60 frames of
 * two eyes each. The test plays the GL thread itself, calling surface-created, surface-changed and
 * then draw, in that order, for each view.
 */
package org.nortavo.livewallpaperwatervr;

import android.content.Context;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;

import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program with Robolectric as its host (mvn -q test -Dtest=Launch): the wallpaper
 * service and its engine, then the Cardboard stereo view, each playing the GL thread's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Registers a 100 ms media entry for the river sound's resource URI; without it the shadow
        // player has no info for that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.river1), new ShadowMediaPlayer.MediaInfo(100, 0));

        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The engine is started by hand with its own holder, as the system would do.
        engine.onCreate(engine.getSurfaceHolder());
        BaseRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        for (int i = 0; i < 60; i++) {
            renderer.onDrawFrame(null);
            // Real time passes between frames so anything driven by elapsed time has something to
            // advance by.
            Thread.sleep(16);
        }
        System.out.println("Wallpaper: " + renderer.getFrameCount() + " frames drawn, scene "
                + ReflectionHelpers.getField(renderer, "currentScene") + ", yaw "
                + ReflectionHelpers.getField(renderer, "angleYaw"));

        StereoViewActivity activity = Robolectric.buildActivity(StereoViewActivity.class).setup().get();
        activity.onSurfaceCreated(null);
        // Width and height are swapped from the wallpaper's: the stereo view is landscape.
        activity.onSurfaceChanged(1920, 1080);
        HeadTransform head = new HeadTransform();
        for (int i = 0; i < 60; i++) {
            activity.onNewFrame(head);
            // One onNewFrame is followed by both eyes, left then right.
            activity.onDrawEye(new Eye(Eye.Type.LEFT));
            activity.onDrawEye(new Eye(Eye.Type.RIGHT));
            Thread.sleep(16);
        }
        // The renderer belongs to the activity's legacy GL view, not to the activity itself.
        BaseRenderer vr = activity.mLegacyGLView.getRenderer();
        System.out.println("StereoViewActivity: " + vr.getFrameCount() + " frames of two eyes drawn, scene "
                + ReflectionHelpers.getField(vr, "currentScene") + ", yaw "
                + ReflectionHelpers.getField(activity, "angleX") + ", river sound playing "
                + ((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());
    }
}
