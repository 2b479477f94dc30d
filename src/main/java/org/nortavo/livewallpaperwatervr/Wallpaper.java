/*
 * Provides the live wallpaper engine for the water scene. Each WaterEngine builds a WaterRenderer
 * configured from the package-named shared preferences, forces auto-rotate on in preview, and maps
 * wallpaper scroll offsets onto the renderer. Every touch goes both to a gesture detector, where a
 * double tap can open the settings activity, and to swipe and tap checks that change the
 * renderer's speed or zoom. Later preference changes reach the renderer through queueEvent, one
 * recognized key at a time.
 */
package org.nortavo.livewallpaperwatervr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

/**
 * Live wallpaper service rendering the water scene.
 */
public class Wallpaper extends BaseWallpaper {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Mode 0 keeps the preferences file private to the app; the file is named after the
        // package.
        return new WaterEngine(getSharedPreferences(getPackageName(), 0));
    }

    public class WaterEngine extends WallpaperEngine {
        public WaterEngine(SharedPreferences prefs) {
            super(prefs);
            // Read once here and refreshed later by onSharedPreferenceChanged.
            bDoubleTap = Prefs.getDoubleTap(mPreferences);
            mGesDetect = new GestureDetector(Wallpaper.this.getContext(), new DoubleTapGestureDetector());
        }

        private GestureDetector mGesDetect;

        /**
         * Position and time of the last ACTION_DOWN, compared at ACTION_UP.
         */
        private float prevX, prevY;
        private long lastTouchTime;
        private Boolean bDoubleTap = false;

        /**
         * Builds a new WaterRenderer on each call and loads every current preference into it.
         */
        @Override
        protected BaseRenderer getRenderer() {
            WaterRenderer r = new WaterRenderer(Wallpaper.this.getApplicationContext(),
                    Wallpaper.this);
            r.setResources(Wallpaper.this.getResources());
            r.setAutoRotate(Prefs.getAutoRotate(mPreferences));
            r.setBridgeType(Prefs.getBridgeType(mPreferences));
            r.setBoats(Prefs.getBoats(mPreferences));
            r.setDrawVignette(Prefs.getVignette(mPreferences));
            r.setFloatingType(Prefs.getFloatingType(mPreferences));
            r.setFlyingType(Prefs.getFlyingType(mPreferences));
            r.setGate(Prefs.getGate(mPreferences));
            r.setTouchZoom(Prefs.getZoom(mPreferences));
            r.setScene(Prefs.getScene(mPreferences));
            r.setSavedRotation(Prefs.getSavedRotation(mPreferences));
            r.setLensFlare(Prefs.getLensFlare(mPreferences));
            return r;
        }

        @Override
        public void onResume() {
            // After the base resume, auto-rotate is forced on in preview whatever the preference
            // says, and the renderer is told whether it is a preview.
            super.onResume();
            ((WaterRenderer) renderer).setAutoRotate(Prefs.getAutoRotate(mPreferences) || isPreview());
            ((WaterRenderer) renderer).setPreview(isPreview());
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Same preview handling as onResume, applied after the base onCreate.
            super.onCreate(surfaceHolder);
            ((WaterRenderer) renderer).setAutoRotate(Prefs.getAutoRotate(mPreferences) || isPreview());
            ((WaterRenderer) renderer).setPreview(isPreview());
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Outside preview a yOffset of 0 is read as the middle, 0.5; other values pass
            // through, so 0.25 stays 0.25.
            if (!this.isPreview()) {

                if (yOffset == 0f) {
                    renderer.setYOffset(0.5f);
                } else {
                    renderer.setYOffset(yOffset);
                }
            } else {
                // In preview both offsets are fixed at 0.5 regardless of the values passed in.
                renderer.setYOffset(0.5f);
                renderer.setXOffset(0.5f);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent me) {
            // Every event goes to the gesture detector first, so each tap of a double tap also
            // reaches the checks below.
            mGesDetect.onTouchEvent(me);
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                prevX = me.getX();
                prevY = me.getY();
                lastTouchTime = System.currentTimeMillis();
            }
            if (me.getAction() == MotionEvent.ACTION_UP) {
                float dx = me.getX() - prevX;
                float dy = me.getY() - prevY;
                // A swipe means more than 30 px sideways, |dx/dy| above 0.5 and under 700 ms. For
                // dx = 120 and dy = 40 the ratio is 3, so changeSpeed(120) runs; dy = 0 gives an
                // infinite ratio and also passes. dx is passed on with its sign.
                if (Math.abs(dx) > 30 && Math.abs(dx / dy) > 0.5f && System.currentTimeMillis() - lastTouchTime < 700)
                    ((WaterRenderer) renderer).changeSpeed(dx);
                // A tap means under 30 px each way and under 300 ms. The swipe needs |dx| above
                // 30, so one release triggers at most one of the two, and |dx| of exactly 30
                // triggers neither.
                if (Math.abs(dx) < 30 && Math.abs(dy) < 30 && System.currentTimeMillis() - lastTouchTime < 300)
                    ((WaterRenderer) renderer).changeZoom();
            }
        }

        public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Opens settings only when the double-tap preference is on; the event is consumed
                // either way.
                if (bDoubleTap) {
                    Intent intent = new Intent(Wallpaper.this.getContext(), Prefs.class);
                    // NEW_TASK is required to start an activity from a non-activity context such
                    // as this service; CLEAR_TOP clears any activities above an existing settings
                    // screen in its task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Wallpaper.this.getContext().startActivity(intent);
                }
                return true;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Each recognized key queues one update through queueEvent instead of changing state
            // on the calling thread, and unmatched keys are ignored. The autorotate, zoom and
            // scene updates read the prefs passed in, while the rest read mPreferences.
            if (key.equals("doubletap")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        bDoubleTap = Prefs.getDoubleTap(mPreferences);
                    }
                });
            }
            if (key.equals("autorotate")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setAutoRotate(Prefs.getAutoRotate(prefs));
                    }
                });
            }
            if (key.equals("bridge_type")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setBridgeType(Prefs.getBridgeType(mPreferences));
                    }
                });
            }
            if (key.equals("boats")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setBoats(Prefs.getBoats(mPreferences));
                    }
                });
            }
            if (key.equals("vignette")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setDrawVignette(Prefs.getVignette(mPreferences));
                    }
                });
            }
            if (key.equals("floating_type")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setFloatingType(Prefs.getFloatingType(mPreferences));
                    }
                });
            }
            if (key.equals("flying_type")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setFlyingType(Prefs.getFlyingType(mPreferences));
                    }
                });
            }

            if (key.equals("gates_type")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setGate(Prefs.getGate(mPreferences));
                    }
                });
            }

            if (key.equals("zoom")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setTouchZoom(Prefs.getZoom(prefs));
                    }
                });
            }

            if (key.equals("scene")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setScene(Prefs.getScene(prefs));
                    }
                });
            }
            if (key.equals("lensflare")) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((WaterRenderer) renderer).setLensFlare(Prefs.getLensFlare(mPreferences));
                    }
                });
            }
        }
    }
}
