// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;

/**
 * Tracks the head pose from the rotation-vector sensor. The head view is the identity when the
 * phone's back faces the horizon with its screen upright as the display is turned.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Display display;
    private final float[] headView = new float[16];
    private final float[] rotation = new float[16];
    private final float[] screenRotation = new float[16];
    /** Takes the head's world (y up, z toward the viewer's back) to Android's (z up). */
    private final float[] headWorldToWorld = new float[16];

    public HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        Matrix.setIdentityM(headView, 0);
        Matrix.setRotateM(headWorldToWorld, 0, 90f, 1f, 0f, 0f);
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    /** Copies the latest 16-float head-view matrix (identity before any reading). */
    public void getLastHeadView(float[] headView, int offset) {
        synchronized (this.headView) {
            System.arraycopy(this.headView, 0, headView, offset, 16);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Row-major device-to-world rotation, remapped so that the device's axes are the screen's.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Y;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Y;
                y = SensorManager.AXIS_X;
                break;
        }
        SensorManager.remapCoordinateSystem(rotation, x, y, screenRotation);
        // Read column-major, the row-major matrix is its transpose: world to screen, the screen's
        // axes being the head's (x right, y up, z toward the viewer).
        synchronized (headView) {
            Matrix.multiplyMM(headView, 0, screenRotation, 0, headWorldToWorld, 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
