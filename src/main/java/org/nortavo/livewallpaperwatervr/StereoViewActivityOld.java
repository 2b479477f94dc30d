/*
 * Shows the water scene in a CardboardView from a plain activity, handing the wallpaper GL view's
 * renderer straight to the CardboardView instead of relaying stereo callbacks. Tap handling
 * depends on API level. From 19 on, a tap toggles the immersive system bars, which are also hidden
 * 300 ms after the window gains focus. From 11 to 18, the bars are kept low-profile and a tap
 * toggles the action bar, and below 11 no tap handling is set up. Pause and resume are forwarded
 * to the CardboardView, and the menu opens the settings or about screen.
 */
package org.nortavo.livewallpaperwatervr;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.vrtoolkit.cardboard.CardboardView;

import org.nortavo.livewallpapertulips.common.BaseRenderer;

/**
 * Full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class StereoViewActivityOld extends Activity {
    /**
     * Created for its renderer, which the CardboardView drives directly.
     */
    protected WallpaperGLSurfaceView mLegacyGLView;
    protected View mGLView;
    private BaseRenderer renderer;
    private MediaPlayer mediaPlayer;
    /**
     * Set on API 11 and above; hideSystemUI and showSystemUI use it without a null check, which
     * holds because only the API 19 branch and its focus handling reach them.
     */
    private View mDecorView;
    private static final int INITIAL_HIDE_DELAY = 300;
    /**
     * Any message here hides the bars; delayedHide posts what 0 and focus loss removes it.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar at the window level from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        mLegacyGLView = new WallpaperGLSurfaceView(this, true);
        // The CardboardView takes the renderer itself, so frames go straight to it and this class
        // has no stereo callbacks.
        mGLView = new CardboardView(this);
        ((CardboardView) mGLView).setRenderer(mLegacyGLView.getRenderer());
        mGLView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(mGLView);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.fullscreen_content_controls);


        if (Build.VERSION.SDK_INT >= 19) {
            mDecorView = getWindow().getDecorView();
            mGLView.setClickable(true);
            GestureDetector clickDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // A clear hide-navigation bit counts as bars showing; each tap flips
                            // between the hidden and shown flag sets.
                            boolean barsVisible = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                            if (barsVisible) {
                                hideSystemUI();
                            } else {
                                showSystemUI();
                            }
                            // Returning true makes onTouch report the up event as consumed.
                            return true;
                        }
                    });
            mGLView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return clickDetector.onTouchEvent(event);
                        }
                    });
            // Bars start shown; onWindowFocusChanged hides them 300 ms after focus arrives.
            showSystemUI();
        } else if (Build.VERSION.SDK_INT >= 11) {
            // Immersive mode needs API 19, so here the bars are only dimmed and taps toggle the
            // action bar instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mDecorView = getWindow().getDecorView();
            mGLView.setClickable(true);

            getActionBar().hide();
            GestureDetector clickDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        // Tracks the action bar state locally, starting false to match the hide
                        // call just above.
                        private boolean bActionBarVisible = false;

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            bActionBarVisible = !bActionBarVisible;
                            if (bActionBarVisible) {
                                getActionBar().show();
                            } else {
                                getActionBar().hide();
                            }
                            return true;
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

    private void showSystemUI() {
        // Show the system bars
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    private void delayedHide(int delayMillis) {
        // Clearing first keeps at most one pending hide, so repeated calls restart the delay.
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

    /**
     * Forwards pause to the CardboardView before the activity itself pauses.
     */
    @Override
    public void onPause() {
        ((CardboardView) mGLView).onPause();
        super.onPause();
        // Does nothing unless a player exists.
        pauseSound();
    }

    @Override
    public void onResume() {
        ((CardboardView) mGLView).onResume();
        super.onResume();
        playSound();
    }

    private void pauseSound() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    private void playSound() {
    }

}
