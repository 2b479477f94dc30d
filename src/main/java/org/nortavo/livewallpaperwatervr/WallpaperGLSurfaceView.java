/*
 * Hosts the water scene in a GLSurfaceView and passes configuration, input and lifecycle calls to
 * a WaterRenderer. The constructor sets the EGL context factory and config chooser, builds the
 * renderer, loads its options from the package's private SharedPreferences, and only then hands it
 * to setRenderer. In VR mode touches are ignored and options are reloaded on each resume.
 * Otherwise quick swipes change speed and short taps change zoom. Surface size is cached from
 * surfaceChanged and served through the IWallpaper getters.
 */
package org.nortavo.livewallpaperwatervr;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

import org.nortavo.livewallpapertulips.common.BaseWallpaper;
import org.nortavo.livewallpapertulips.common.IWallpaper;

public class WallpaperGLSurfaceView extends GLSurfaceView implements IWallpaper {
	
    protected SharedPreferences mPreferences;
    
    private WaterRenderer renderer;
	private Context mContext;
	/**
	 * prevX, prevY and lastTouchTime record where and when the last ACTION_DOWN happened;
	 * ACTION_UP compares against them.
	 */
	private float prevX;
	private float prevY;
	private long lastTouchTime;
    public WaterRenderer getRenderer(){
    	return renderer;
    }
    
    public WallpaperGLSurfaceView(Context context, boolean bVRMode) {
        super(context);
        mContext = context;
        this.bVRMode = bVRMode;
        // GLSurfaceView accepts the EGL context factory and config chooser only before
        // setRenderer, so these calls must stay ahead of it.
        setEGLContextFactory(new BaseWallpaper.ContextFactory());
        setEGLConfigChooser(new BaseWallpaper.ConfigChooser(8, 8, 8, 0, 16, 0, false));
       	renderer = new WaterRenderer(context, this);

       	// Preferences are opened before initSettings, because initSettings reads every renderer
       	// option from them.
       	mPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
       	
       	renderer.setVRMode(bVRMode);
       	initSettings(bVRMode);
       	
       	setRenderer(renderer);
    }
    
    /**
     * VR mode forces auto-rotate, vignette and touch zoom off and gyro on, and reads only the
     * fisheye, head-tracking and tilt-exit options. The scene options after the branch are read in
     * both modes.
     */
    private void initSettings(boolean bVRMode){
    	if(!bVRMode){
        	renderer.setAutoRotate(Prefs.getAutoRotate(mPreferences));
        	renderer.setDrawVignette(Prefs.getVignette(mPreferences));
        	renderer.setTouchZoom(Prefs.getZoom(mPreferences));
    	}else{
        	renderer.setAutoRotate(false);
        	renderer.setDrawVignette(false);
        	renderer.setTouchZoom(false);
        	renderer.setFisheye(Prefs.getFisheye(mPreferences));
        	renderer.setFisheyeQuality(Prefs.getFisheyeQuality(mPreferences));
        	renderer.setGyro(true);
        	renderer.setHeadtrackingMode(Prefs.getHeadtrackingMode(mPreferences));
        	renderer.setExitByTilt(Prefs.getExitByTilt(mPreferences));
    	}
    	renderer.setBridgeType(Prefs.getBridgeType(mPreferences));
    	renderer.setBoats(Prefs.getBoats(mPreferences));
    	renderer.setFloatingType(Prefs.getFloatingType(mPreferences));
    	renderer.setFlyingType(Prefs.getFlyingType(mPreferences));
    	renderer.setGate(Prefs.getGate(mPreferences));
    	renderer.setScene(Prefs.getScene(mPreferences));
    	renderer.setSavedRotation(Prefs.getSavedRotation(mPreferences));
    }

    /**
     * Both stay 0 until the first surfaceChanged reaches this view.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;
    
    private boolean bVRMode = false;

    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.surfaceChanged(holder, format, width, height);
		surfaceHeight = height;
		surfaceWidth = width;
	}

	@Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }
    
    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In VR mode every touch is consumed and has no effect.
        if(bVRMode)return true;
        if(event.getAction() == MotionEvent.ACTION_DOWN){
        	prevX = event.getX();
        	prevY = event.getY();
        	lastTouchTime = System.currentTimeMillis();
        }
        
        if(event.getAction() == MotionEvent.ACTION_UP ){
            // Deltas are measured from the last ACTION_DOWN. For example, 40 px right and 10 px
            // down within 700 ms gives a ratio of 4 and counts as a swipe. With deltaY 0 the float
            // division yields Infinity, which still passes the ratio test. A tap needs under 30 px
            // on both axes and under 300 ms, so a swipe and a tap can never both fire.
            float deltaX = event.getX() - prevX;
            float deltaY = event.getY() - prevY;
            // quick horizontal swipe changes speed
            if(Math.abs(deltaX) > 30 && Math.abs(deltaX / deltaY) > 0.5f
                    &&System.currentTimeMillis() - lastTouchTime < 700){
                renderer.changeSpeed(deltaX);                
            }
            // short tap changes zoom
            if(Math.abs(deltaX) < 30 && Math.abs(deltaY ) < 30
                    && System.currentTimeMillis() - lastTouchTime < 300){
                renderer.changeZoom();
            }
        }        
        return true;
    }

    @Override
    public void onPause() {
        // The renderer pauses before the GL thread is paused, and on resume it resumes before the
        // GL thread restarts.
        renderer.pause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Only VR mode re-reads preferences here, so options saved while paused reach the renderer
        // in that mode.
        if (bVRMode) initSettings(bVRMode);
        renderer.resume();        
        super.onResume();
    }

    @Override
	public TDModel getModelTest() {
		return null;
	}
    
    public void setHeadRotation(float yaw, float pitch, float roll) {
		renderer.setHeadRotation(yaw, pitch, roll);
    }
    public SharedPreferences getPreferences(){
    	return mPreferences;
    }
}
