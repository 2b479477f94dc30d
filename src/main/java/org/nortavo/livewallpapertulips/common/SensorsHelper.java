package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's orientation from the rotation vector sensor, or from the game rotation vector
 * sensor (no magnetometer), as rotations in radians about X, Y and Z: rotX is 0 with the device
 * flat and pi/2 held upright, rotZ turns with the heading.
 */
public class SensorsHelper implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final float[] rotationMatrix = new float[9];
    private volatile float rotX;
    private volatile float rotY;
    private volatile float rotZ;

    public SensorsHelper(Context context) {
        this(context, true);
    }

    public SensorsHelper(Context context, boolean bRotationVector) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(bRotationVector ? Sensor.TYPE_ROTATION_VECTOR
                : Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    public void start() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // The rotation matrix (device to world, row-major) taken as Rz * Ry * Rx.
        rotX = (float) Math.atan2(rotationMatrix[7], rotationMatrix[8]);
        rotY = (float) Math.asin(-rotationMatrix[6]);
        rotZ = (float) Math.atan2(rotationMatrix[3], rotationMatrix[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
