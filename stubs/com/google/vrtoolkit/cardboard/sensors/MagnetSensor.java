// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Detects the Cardboard magnet pull as a sharp rise of the magnetic field. */
public class MagnetSensor implements SensorEventListener {

    /** Listener for magnet pulls. */
    public interface OnCardboardTriggerListener {
        void onCardboardTrigger();
    }

    /** Rise of the field magnitude, in microtesla, between two readings that counts as a pull. */
    private static final float TRIGGER_RISE_MICROTESLA = 80f;

    private final SensorManager sensorManager;
    private OnCardboardTriggerListener listener;
    private boolean hasPrevious;
    private float previousMagnitude;

    public MagnetSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnCardboardTriggerListener(OnCardboardTriggerListener l) {
        listener = l;
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (hasPrevious && magnitude - previousMagnitude > TRIGGER_RISE_MICROTESLA && listener != null) {
            listener.onCardboardTrigger();
        }
        previousMagnitude = magnitude;
        hasPrevious = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
