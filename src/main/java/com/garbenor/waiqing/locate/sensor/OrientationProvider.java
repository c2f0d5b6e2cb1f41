package com.garbenor.waiqing.locate.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbenor.waiqing.locate.LocateService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the device orientation providers that feed the locate service: the sensors a provider
 * listens to (sensorList) are registered by start and let go by stop.
 */
public abstract class OrientationProvider implements SensorEventListener {

	/**
	 * The device's orientation as the rotation matrix SensorManager fills (4x4, row-major).
	 */
	public static class RotationMatrix {
		public final float[] matrix = new float[16];
	}

	protected final List<Sensor> sensorList = new ArrayList<Sensor>();
	protected final SensorManager sensorManager;
	protected final LocateService service;
	protected final RotationMatrix currentOrientationRotationMatrix = new RotationMatrix();

	public OrientationProvider(SensorManager sensorManager, LocateService locateService) {
		this.sensorManager = sensorManager;
		this.service = locateService;
	}

	public void start() {
		for (Sensor sensor : sensorList) {
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
