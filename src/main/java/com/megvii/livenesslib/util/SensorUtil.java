package com.megvii.livenesslib.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the accelerometer whether the device is held upright. A device without an
 * accelerometer, or before its first reading, counts as upright.
 */
public class SensorUtil implements SensorEventListener {

	private SensorManager manager;
	private float z;

	public SensorUtil(Context context) {
		manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/** Upright: the screen stands, gravity lying mostly in its plane (under 6 of 9.8 m/s² across it). */
	public boolean isVertical() {
		return Math.abs(z) < 6;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		z = event.values[2];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void release() {
		manager.unregisterListener(this);
	}
}
