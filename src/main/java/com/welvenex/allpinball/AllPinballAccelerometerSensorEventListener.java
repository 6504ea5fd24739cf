/*
 * Forwards every accelerometer sample straight to native code as x, y and z. Accuracy changes are
 * ignored, so the native side only ever sees readings.
 */
package com.welvenex.allpinball;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Passes each accelerometer reading (x, y, z) to the native layer.
 */
public class AllPinballAccelerometerSensorEventListener implements SensorEventListener {
    @Override public void onSensorChanged(SensorEvent event) {
        jniAccelerometerChanged(event.values[0], event.values[1], event.values[2]);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private native void jniAccelerometerChanged(float x, float y, float z);
}
